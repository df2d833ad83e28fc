/*
 * Lists the lessons of one module in the current course and marks each one completed, current or
 * locked from the progress manager. The module id comes from the arguments set by forModule. A
 * missing course or module leaves the list empty, and the layout then shows its no_lessons view.
 * Rows are rebound on every resume so that progress made elsewhere shows up. Tapping a locked row
 * shows a dialog, and tapping any other row navigates to the fragment LessonManager.getFragment
 * builds for that lesson and its first quiz.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenradex.app.LessonManager;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.views.DividerItemDecoration;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.models.Lesson;
import com.zenradex.core.models.Module;
import com.zenradex.core.models.ModuleState;

import java.util.ArrayList;
import java.util.List;

public class LessonsFragment extends AppFragment {

    public static final String ARG_MODULE_ID = "module_id";

    /**
     * Local row states, decided by getLessonState and used both for binding and for blocking
     * clicks.
     */
    private static final int STATE_LOCKED = 0;
    private static final int STATE_COMPLETED = 1;
    private static final int STATE_CURRENT = 2;

    private Module module;
    /**
     * Starts empty, so the adapter reports zero rows when the module or its lessons are missing.
     */
    private List<Lesson> lessons = new ArrayList<>();
    private LessonAdapter adapter;

    public static LessonsFragment forModule(int moduleId) {
        LessonsFragment fragment = new LessonsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODULE_ID, moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to module id 0, which goes through the same lookup as any
        // other id.
        int moduleId = getArguments() != null ? getArguments().getInt(ARG_MODULE_ID) : 0;
        if (getApp().getCourseManager().getCourse() != null)
            module = getApp().getCourseManager().getCourse().getModule(moduleId);
        if (module != null) {
            setName(module.getName());
            if (module.getLessons() != null)
                lessons = module.getLessons();
        }
        adapter = new LessonAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lessons, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        // Decided once when the view is built, from the list that onCreate set.
        view.findViewById(R.id.no_lessons).setVisibility(lessons.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows so their states are read again from ProgressManager after returning to
        // this screen.
        adapter.notifyDataSetChanged();
    }

    /**
     * A lesson is completed if progress says so, even inside a locked module; otherwise it is
     * locked if the module is locked or any earlier lesson is unfinished, and current if not.
     * Example: with A completed and B and C not, position 0 is completed, 1 is current and 2 is
     * locked because B is unfinished.
     */
    private int getLessonState(int position) {
        ProgressManager progress = getApp().getProgressManager();
        if (progress.isLessonCompleted(lessons.get(position).getId()))
            return STATE_COMPLETED;
        int moduleState = progress.getModuleState(module.getId()).getState();
        if (moduleState == ModuleState.LOCKED)
            return STATE_LOCKED;
        for (int i = 0; i < position; i++) {
            if (!progress.isLessonCompleted(lessons.get(i).getId()))
                return STATE_LOCKED;
        }
        return STATE_CURRENT;
    }

    private void openLesson(int position) {
        if (getLessonState(position) == STATE_LOCKED) {
            MessageDialog.create(getContext(), R.string.lesson_locked_title,
                    R.string.lesson_locked_text, R.string.action_ok).show(getChildFragmentManager());
            return;
        }
        Lesson lesson = lessons.get(position);
        // A lesson with no quizzes opens with quiz id 0.
        int quizId = lesson.getQuizzes() != null && !lesson.getQuizzes().isEmpty()
                ? lesson.getQuizzes().get(0).getId() : 0;
        navigate(LessonManager.getFragment(lesson, quizId, false));
    }

    private class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_lesson_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView number;
            private TextView name;
            private TextView status;

            ViewHolder(View itemView) {
                super(itemView);
                number = (TextView) itemView.findViewById(R.id.lesson_number);
                name = (TextView) itemView.findViewById(R.id.lesson_name);
                status = (TextView) itemView.findViewById(R.id.lesson_status);
                itemView.setOnClickListener(this);
            }

            void bind(int position) {
                Lesson lesson = lessons.get(position);
                // Displays 1-based numbers, so position 0 shows "1".
                number.setText(String.valueOf(position + 1));
                name.setText(lesson.getName());
                int state = getLessonState(position);
                int statusRes;
                int color;
                switch (state) {
                    case STATE_COMPLETED:
                        statusRes = R.string.lesson_status_completed;
                        color = R.color.app_accent_color;
                        break;
                    case STATE_CURRENT:
                        statusRes = R.string.lesson_status_start;
                        color = R.color.app_primary_color;
                        break;
                    // Every state other than completed or current, which here means locked, uses
                    // the locked text and colour.
                    default:
                        statusRes = R.string.lesson_status_locked;
                        color = R.color.achievement_locked_background;
                }
                status.setText(statusRes);
                number.setBackgroundColor(ContextCompat.getColor(getContext(), color));
                // Locked rows are drawn at half opacity but stay clickable, so openLesson can show
                // the locked dialog.
                itemView.setAlpha(state == STATE_LOCKED ? 0.5f : 1f);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // NO_POSITION means the holder is no longer bound to an adapter position, so the
                // click is ignored.
                if (position != RecyclerView.NO_POSITION)
                    openLesson(position);
            }
        }
    }
}
