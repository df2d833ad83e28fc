/*
 * Shows a fill-in-the-blanks quiz. Each correct answer becomes a line of code made of its prefix,
 * a tappable slot and its postfix, and every answer, correct or not, becomes a chip below. Tapping
 * a chip moves it into the first empty slot and hides it; tapping a filled slot empties it and
 * shows the chip again. blanks, slots and slotChips are parallel lists, with null in slotChips for
 * an empty slot, and check() grades each slot against the blank at the same index.
 */
package com.zenradex.app.views.quizzes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenradex.core.models.Answer;
import com.zenradex.core.models.Quiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlaceholderQuizView extends QuizView {

    private static final int CHIPS_PER_ROW = 3;
    private static final String EMPTY_SLOT = "____";

    private List<Answer> blanks = new ArrayList<>();
    private List<TextView> slots = new ArrayList<>();
    private List<Button> slotChips = new ArrayList<>();
    private List<Button> chips = new ArrayList<>();
    private boolean isInputEnabled = true;
    private int defaultColor;

    public PlaceholderQuizView(Context context, Quiz quiz) {
        super(context, quiz);
        List<Answer> answers = quiz.getAnswers() != null ? quiz.getAnswers() : new ArrayList<Answer>();
        for (Answer answer : answers)
            if (answer.isCorrect())
                blanks.add(answer);

        for (Answer blank : blanks) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.addView(createCodeText(getProperty(blank, "prefix")));
            final TextView slot = createCodeText(EMPTY_SLOT);
            slot.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            slot.setPadding(dp(4), dp(8), dp(4), dp(8));
            slot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The slot's index is looked up at tap time; indexOf returns -1 only for a
                    // view not in the list, and clearSlot ignores that.
                    clearSlot(slots.indexOf(slot));
                }
            });
            defaultColor = slot.getCurrentTextColor();
            slots.add(slot);
            slotChips.add(null);
            line.addView(slot);
            line.addView(createCodeText(getProperty(blank, "postfix")));
            addView(line);
        }

        List<Answer> shuffled = new ArrayList<>(answers);
        // The shuffle is seeded with the quiz id, so a given quiz shows its chips in the same
        // order each time the view is built.
        Collections.shuffle(shuffled, new Random(quiz.getId()));
        LinearLayout row = null;
        for (int i = 0; i < shuffled.size(); i++) {
            // A new row starts every three chips, and only the first row gets space above it; for
            // example, 7 chips make rows of 3, 3 and 1.
            if (i % CHIPS_PER_ROW == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                row.setPadding(0, i == 0 ? dp(16) : 0, 0, 0);
                addView(row);
            }
            final Button chip = new Button(context);
            chip.setAllCaps(false);
            chip.setTypeface(Typeface.MONOSPACE);
            chip.setText(shuffled.get(i).getText());
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fillSlot(chip);
                }
            });
            chips.add(chip);
            // Zero width with weight 1 splits each row's width evenly, so a lone chip in the last
            // row spans the full row.
            row.addView(chip, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void fillSlot(Button chip) {
        if (!isInputEnabled)
            return;
        // The leftmost empty slot is filled; when all slots are full, the tap does nothing.
        int index = slotChips.indexOf(null);
        if (index == -1)
            return;
        slotChips.set(index, chip);
        slots.get(index).setText(chip.getText());
        // INVISIBLE keeps the chip's place in its row, so the other chips do not shift.
        chip.setVisibility(View.INVISIBLE);
        notifyAnswerChanged();
    }

    private void clearSlot(int index) {
        // This also ignores taps on empty slots and indices that were not found.
        if (!isInputEnabled || index < 0 || slotChips.get(index) == null)
            return;
        slotChips.get(index).setVisibility(View.VISIBLE);
        slotChips.set(index, null);
        slots.get(index).setText(EMPTY_SLOT);
        notifyAnswerChanged();
    }

    @Override
    public boolean isAnswered() {
        // The quiz counts as answered only when every slot holds a chip, so a quiz without correct
        // answers has no slots and is never answered.
        return !slots.isEmpty() && !slotChips.contains(null);
    }

    @Override
    public boolean check() {
        boolean isCorrect = true;
        for (int i = 0; i < slots.size(); i++) {
            Button chip = slotChips.get(i);
            // Chip text is compared, trimmed and ignoring case, with the blank at the same index,
            // so any chip with the same text fills that slot correctly. For example, blanks "int"
            // then "String" filled as "String", "int" have both slots marked wrong.
            boolean isSlotCorrect = chip != null && matches(chip.getText().toString(), blanks.get(i).getText());
            slots.get(i).setTextColor(getMarkColor(isSlotCorrect));
            isCorrect &= isSlotCorrect;
        }
        return isCorrect;
    }

    @Override
    public void reset() {
        boolean wasEnabled = isInputEnabled;
        // clearSlot does nothing while input is disabled, so input is switched on for the loop and
        // the earlier state is put back afterwards. Each slot that held a chip sends its own
        // notifyAnswerChanged.
        isInputEnabled = true;
        for (int i = 0; i < slots.size(); i++) {
            clearSlot(i);
            slots.get(i).setTextColor(defaultColor);
        }
        isInputEnabled = wasEnabled;
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        // Chips are disabled directly; the slots are clickable text views, so the flag is what
        // stops taps on them.
        isInputEnabled = enabled;
        for (Button chip : chips)
            chip.setEnabled(enabled);
    }
}
