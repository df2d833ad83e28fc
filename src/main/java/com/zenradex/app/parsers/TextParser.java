/*
 * Turns lesson text with bracket tags into a vertical stack of Android views. parse splits the
 * text on code, note and image tags into an ordered list of blocks, and untagged text between
 * those tags becomes text blocks. It then strips the inline b, i, u and h1-h3 tags from each block
 * into a styled SpannableStringBuilder and records header ranges as offsets across all blocks.
 * applyStyling builds the layout on the UI thread, adds glossary and code highlighting spans on a
 * background thread, and puts the finished text back into the views. The blocks list, header
 * positions and layout are shared by these steps; parse fills them, and release does nothing
 * before that.
 */
package com.zenradex.app.parsers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenradex.app.App;
import com.zenradex.app.CodeManager;
import com.zenradex.app.R;
import com.zenradex.app.views.LoadingView;
import com.zenradex.app.views.TextViewFixTouchConsume;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.Glossary;
import com.zenradex.core.models.GlossaryTerm;
import com.zenradex.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextParser {

    /**
     * Group 1 is the optional closing slash, group 2 the block tag name and group 3 the run of
     * space-led name=value attributes with optionally quoted values; a trailing slash allows a
     * self-closing tag. For [img id=5 width=50%/], group 3 is " id=5 width=50%".
     */
    private static final String BLOCK_REGEX = "\\[(/)?(img|image|note|code)((\\s[\\w\\d]+=\"?[\\w\\d%]*\"?)*)\\s?/?\\]";
    /**
     * Group 1 is the closing slash and group 2 one of h1, h2, h3, b, u or i; only lower-case tags
     * match.
     */
    private static final String FORMAT_REGEX = "\\[(/)?(h[1-3]|b|u|i)\\]";

    /**
     * These are wrapped around a quoted glossary term that has no pattern of its own, so the term
     * matches only where it does not touch a word character. They are protected and non-final, so
     * a subclass can replace them.
     */
    protected String BOUNDARY_START_REGEX = "(?<!\\w)";
    protected String BOUNDARY_END_REGEX = "(?!\\w)";

    private Context context;
    /**
     * Filled in document order by parse; each later step walks it in the same order.
     */
    private ArrayList<Block> blocks;
    private LinearLayout layout;
    /**
     * Holds flat pairs of header begin and end offsets, measured across the formatted text of all
     * blocks laid end to end, and is read by isInHeader.
     */
    private ArrayList<Integer> headerPositions;
    /**
     * Run buttons of code blocks, kept so changeTextViewSize can rescale their text.
     */
    private ArrayList<Button> buttonsContainer = new ArrayList<>();

    public TextParser(Context context) {
        this.context = context;
    }

    /**
     * Both lists are recreated, so a second call starts from empty blocks and header positions.
     */
    public void parse(String text) {

        Pattern blockPattern = Pattern.compile(BLOCK_REGEX);
        Matcher matcher = blockPattern.matcher(text);
        blocks = new ArrayList<>();
        headerPositions = new ArrayList<>();

        int lastBlockEndIndex = 0;
        Block activeBlock = null;

        while (matcher.find()) {
            boolean isClosingTag = matcher.group(1) != null;
            int startIndex = matcher.start();

            // A closing tag turns the characters since the open block's opening tag into that
            // block's text. A closing tag that comes before any opening tag only skips ahead, so
            // the text in front of it is dropped.
            if (isClosingTag) {
                if(activeBlock != null)
                    activeBlock.text = text.substring(lastBlockEndIndex, startIndex);

                lastBlockEndIndex = matcher.end();
                continue;
            }

            // Untagged text between the previous tag and this opening tag becomes its own text
            // block ahead of the tagged block.
            insertTextBlock(text, lastBlockEndIndex, startIndex);

            activeBlock = new Block();
            String tag = matcher.group(2).toLowerCase();

            // The regex admits only these four names, so every opening tag gets one of the block
            // types; only code and image tags read attributes.
            switch (tag) {
                case "code":
                    activeBlock.type = Block.TYPE_CODE;
                    parseAttributes(activeBlock, matcher.group(3));
                    break;

                case "note":
                    activeBlock.type = Block.TYPE_NOTE;
                    break;

                case "img":
                case "image":
                    activeBlock.type = Block.TYPE_IMAGE;
                    parseAttributes(activeBlock, matcher.group(3));
                    break;
            }
            blocks.add(activeBlock);

            // A self-closing image tag has no closing tag, so its text stays null and the text
            // steps skip it.
            lastBlockEndIndex = matcher.end();
        }

        // Text after the last tag becomes a final text block.
        insertTextBlock(text, lastBlockEndIndex, text.length());

        // Formatting must come first, because styling reads each block's formattedText and index
        // and the header positions that formatting produces.
        applyFormatting();
        applyStyling();
    }

    /**
     * Creates one child view per block, in block order. A text block gets a plain text view sized
     * from the lesson text dimension, and code and note blocks inflate layouts that hold a text
     * view. An image block inflates an image layout and starts loading. Only blocks with a text
     * view receive formatted text.
     */
    private void createLayout() {
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        for (final Block block : blocks) {
            View view = null;
            switch (block.type) {
                case Block.TYPE_TEXT:
                    view = new TextViewFixTouchConsume(context);
                    block.textView = (TextViewFixTouchConsume) view;
                    block.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.lesson_text_size));
                    break;

                case Block.TYPE_CODE:
                    view = inflater.inflate(R.layout.text_version_code_block, layout, false);

                    Button playButton = (Button) view.findViewById(R.id.run_code);
                    // The button appears only when the tag carried a positive codeid; without that
                    // attribute codeId stays 0 and the button is hidden.
                    playButton.setVisibility(block.codeId > 0 ? View.VISIBLE : View.GONE);
                    playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Language stays null unless isOneApp is true, in which case the
                            // current course's language is passed along.
                            String language = null;
                            if (App.getInstance().isOneApp())
                                language = App.getInstance().getCourseManager().getCourse().getLanguage();

                            App.getInstance().getActivity().navigate(CodeManager.createSampleFragment(block.codeId, language));
                        }
                    });
                    buttonsContainer.add(playButton);

                    block.textView = (TextViewFixTouchConsume) view.findViewById(R.id.code_block_text);
                    break;

                case Block.TYPE_NOTE:
                    view = inflater.inflate(R.layout.text_version_note_block, layout, false);
                    block.textView = (TextViewFixTouchConsume) view.findViewById(R.id.note_block_text);
                    break;

                case Block.TYPE_IMAGE:
                    view = inflater.inflate(R.layout.text_version_image_block, layout, false);
                    prepareImage(block, view);
                    break;
            }

            layout.addView(view);

            if (block.textView != null) {
                block.textView.setFocusable(true);
                block.textView.setClickable(true);
                block.textView.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
                // This text predates the glossary and highlighting spans; applySpansToView sets it
                // again once they are added.
                block.textView.setText(block.formattedText);
            }
        }
    }

    /**
     * Builds the layout only on first use; later calls return the same instance, since nothing
     * here sets layout back to null.
     */
    private LinearLayout getLayoutOrCreate() {
        if (layout == null)
            createLayout();

        return layout;
    }

    public LinearLayout getLayout() {
        return getLayoutOrCreate();
    }

    /**
     * Adds nothing for an empty range or for a chunk made only of whitespace; otherwise the chunk
     * is kept untrimmed.
     */
    private void insertTextBlock(String text, int lastBlockEndIndex, int startIndex) {
        if (lastBlockEndIndex < startIndex) {
            String textChunk = text.substring(lastBlockEndIndex, startIndex);
            if (textChunk.trim().length() == 0)
                return;

            Block block = new Block();
            block.type = Block.TYPE_TEXT;
            block.text = textChunk;
            blocks.add(block);
        }
    }

    /**
     * Reads name=value pairs, where a name runs from the previous pair's end to '=' and a value
     * from '=' to the next space or the end. For " id=5 width=50%", the first '=' is at 3 and the
     * next space at 5, giving id 5. The next '=' is at 11 with no space after it, giving width 50%
     * and so imageWidth 50. Names are lower-cased and values are not.
     */
    private void parseAttributes(Block block, String attrsStr) {
        if (attrsStr == null)
            return;

        // Quotes are removed first so a quoted value is read without them.
        attrsStr = attrsStr.replace("\"", "");
        int nameIndex = 0;

        while (true) {
            int equalsIndex = attrsStr.indexOf('=', nameIndex);
            int spaceIndex = attrsStr.indexOf(' ', equalsIndex);
            if (spaceIndex == -1)
                spaceIndex = attrsStr.length();

            // No '=' after the last pair ends the scan.
            if (equalsIndex == -1)
                break;

            String name = attrsStr.substring(nameIndex, equalsIndex).trim().toLowerCase();
            String value = attrsStr.substring(equalsIndex + 1, spaceIndex).trim();

            switch (block.type) {
                case Block.TYPE_CODE:
                    if (name.equals("format"))
                        block.codeFormat = value;
                    // Integer.parseInt throws NumberFormatException on a non-numeric codeid, id or
                    // width, and that exception ends the whole parse call.
                    if (name.equals("codeid"))
                        block.codeId = Integer.parseInt(value);
                    break;

                case Block.TYPE_IMAGE:
                    if (name.equals("id"))
                        block.imageId = Integer.parseInt(value);
                    else if (name.equals("width"))
                        block.imageWidth = Integer.parseInt(value.replace("%", ""));
                    // Runs after every image attribute, so a width of 0 or no width at all becomes
                    // 100 percent as long as the tag has at least one attribute.
                    if (block.imageWidth == 0)
                        block.imageWidth = 100;
                    break;
            }

            // The next name starts at the space that ended this value.
            nameIndex = spaceIndex;
        }
    }

    /**
     * Walks the blocks in order and, for each one with text, builds a copy with the inline tags
     * removed and spans set where they stood. The matcher runs over the original text while tags
     * are deleted from the copy, so i holds the negative count of characters removed so far and
     * shifts every match position. For "[b]hi[/b]", deleting the 3-character opening tag makes i
     * -3 and the bold start 0. Deleting the 4-character closing tag makes i -7 and the end 9 - 7 =
     * 2, so "hi" is bolded.
     */
    private void applyFormatting() {
        Pattern formatterPattern = Pattern.compile(FORMAT_REGEX);
        int index = 0;

        for (Block block : blocks) {
            if (block.text == null)
                continue;

            SpannableStringBuilder formattedText = new SpannableStringBuilder(block.text);
            Matcher matcher = formatterPattern.matcher(block.text);
            int i = 0;
            // For each of the u, i and b slots, these hold where the outermost open tag started
            // and how deeply the tag is nested.
            int[] formatsStarts = new int[3];
            int[] formatsDepth = new int[3];
            // Header opens are kept on stacks so nested headers each close with their own size and
            // start.
            Stack<Float> headerSizes = new Stack<>();
            Stack<Integer> headerStarts = new Stack<>();

            while (matcher.find()) {
                boolean isClosingTag = matcher.group(1) != null;
                String tag = matcher.group(2).toLowerCase();

                formattedText.delete(matcher.start() + i, matcher.end() + i);
                i -= matcher.end() - matcher.start();

                // Fall-through maps u -> 0, i -> 1, b -> 2
                int k = -1;
                switch (tag) {
                    case "b":
                        k = 0;
                    case "i":
                        k++;
                    case "u":
                        k++;
                        if (isClosingTag) {
                            formatsDepth[k]--;
                            // Only the outermost close sets a span, so [b]a[b]c[/b][/b] yields a
                            // single bold span over "ac".
                            if (formatsDepth[k] == 0)
                                formattedText.setSpan(getSpan(tag), formatsStarts[k], matcher.end() + i, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            // A nested opening tag keeps the outer start.
                            if (formatsDepth[k] == 0)
                                formatsStarts[k] = matcher.end() + i;

                            formatsDepth[k]++;
                        }
                        break;

                    case "h1":
                    case "h2":
                    case "h3":
                        if (isClosingTag) {
                            // A closing header tag pops the most recent open header whatever its
                            // level; with no open header, Stack.pop throws EmptyStackException.
                            float size = headerSizes.pop();
                            int start = headerStarts.pop();
                            int end = matcher.end() + i;

                            formattedText.setSpan(new RelativeSizeSpan(size), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            // Header ranges are stored shifted by the block's index so they line
                            // up with glossary matches from any block.
                            headerPositions.add(start + index);
                            headerPositions.add(end + index);
                        } else {
                            // h1 scales to 1.75, h2 to 1.5, and h3 keeps the normal size of 1.0.
                            float size = tag.equals("h1") ? 1.75f : (tag.equals("h2") ? 1.5f : 1.0f);
                            headerSizes.push(size);
                            headerStarts.push(matcher.end() + i);
                        }
                        break;
                }
            }

            block.formattedText = formattedText;
            // index is the summed length of the formatted text of earlier blocks, and blocks
            // without text add nothing. Two 10-character text blocks on either side of an image
            // get indices 0 and 10.
            block.index = index;
            index += formattedText.length();
        }
    }

    /**
     * Only called for b, i and u; any other tag gives null.
     */
    private Object getSpan(String tag) {
        switch (tag) {
            case "b":
                return new StyleSpan(android.graphics.Typeface.BOLD);
            case "i":
                return new StyleSpan(android.graphics.Typeface.ITALIC);
            case "u":
                return new UnderlineSpan();
        }

        return null;
    }

    /**
     * onPreExecute runs on the UI thread and builds the layout first, because glossary spans
     * capture it. The span work then runs on a background thread, and onPostExecute returns to the
     * UI thread to show the result.
     */
    private void applyStyling() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                getLayoutOrCreate();
            }

            @Override
            protected Void doInBackground(Void... params) {
                applyGlossarySpans();
                applyCodeHighlightingSpans();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                applySpansToView();
            }
        }.execute();
    }

    /**
     * Each glossary term uses its own regex when it has one, or else its quoted text between the
     * boundary lookarounds. A term such as loop then matches in "a loop." but not in "loops".
     * Matches that touch a header range are left unmarked, and matches in code blocks take a
     * different color from those in other blocks.
     */
    private void applyGlossarySpans(){
        if (blocks == null)
            return;

        int glossaryColor = ContextCompat.getColor(context, R.color.app_primary_color);
        int glossaryCodeColor = ContextCompat.getColor(context, R.color.note_block_text);
        // Every course glossary is searched, and each term is compiled once and then run over all
        // blocks.
        for (Glossary glossary : App.getInstance().getCourseManager().getCourse().getGlossary()) {
            for (GlossaryTerm term : glossary.getTerms()) {
                String pattern = term.getPattern();
                if (StringUtils.isNullOrWhitespace(pattern))
                    pattern = BOUNDARY_START_REGEX + Pattern.quote(term.getTerm()) + BOUNDARY_END_REGEX;

                Pattern glossaryPattern = Pattern.compile(pattern);

                for (Block block : blocks) {
                    if (block.formattedText == null)
                        continue;

                    Matcher glossaryMatcher = glossaryPattern.matcher(block.formattedText.toString());
                    while (glossaryMatcher.find()) {

                        // Match offsets are local to the block, so block.index converts them to
                        // the shared offsets held in headerPositions.
                        if (isInHeader(block.index + glossaryMatcher.start(), block.index + glossaryMatcher.end()))
                            continue;

                        int color = block.type == Block.TYPE_CODE ? glossaryCodeColor : glossaryColor;
                        block.formattedText.setSpan(new GlossarySpan(context, layout, term.getText()), glossaryMatcher.start(), glossaryMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        block.formattedText.setSpan(new ForegroundColorSpan(color), glossaryMatcher.start(), glossaryMatcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    /**
     * Each code block is colored by a fresh highlighter in its default light theme, with the
     * block's format attribute used as the extension. The spans are computed on the text left
     * after formatting tags are removed, so their positions apply directly to formattedText.
     */
    private void applyCodeHighlightingSpans() {
        if (blocks == null)
            return;

        SyntaxHighlighter syntaxHighlighter = new SyntaxHighlighter();
        for (Block block : blocks) {
            if (block.type != Block.TYPE_CODE || block.formattedText == null)
                continue;

            List<SpanStyle> spans = syntaxHighlighter.parse(block.codeFormat, block.formattedText.toString());
            for (SpanStyle span : spans) {
                block.formattedText.setSpan(new ForegroundColorSpan(span.getColor()), span.getStart(), span.getEnd(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Sets each text view's text again so the spans added in the background appear; image blocks
     * have no text view and are skipped.
     */
    private void applySpansToView() {
        if (blocks == null)
            return;

        for (Block block : blocks) {
            if (block.textView != null && block.formattedText != null) {
                block.textView.setText(block.formattedText);
            }
        }
    }

    /**
     * A range counts as inside a header when either endpoint lies in a stored header, with both
     * ends inclusive. With a header at 10-20, a match at 18-25 is inside because 18 falls in the
     * range, and so is a match at 5-10 because it ends on 10.
     */
    private boolean isInHeader(int begin, int end) {
        for (int i = 0; i < headerPositions.size(); i += 2) {
            int headerBegin = headerPositions.get(i);
            int headerEnd = headerPositions.get(i + 1);
            if (begin >= headerBegin && begin <= headerEnd || end >= headerBegin && end <= headerEnd)
                return true;
        }
        return false;
    }

    /**
     * Keeps the image view on the block so release can later detach its layout listener. Tapping
     * the reload area retries the load, and a first load starts right away.
     */
    private void prepareImage(final Block block, final View imageBlock) {
        final ImageView imageView = (ImageView) imageBlock.findViewById(R.id.text_version_image);
        final RelativeLayout imageReloadParent = (RelativeLayout) imageBlock.findViewById(R.id.reload_parent);
        final LoadingView loadingView = (LoadingView) imageBlock.findViewById(R.id.image_block_loading);

        block.imageView = imageView;

        imageReloadParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage(imageBlock, imageView, loadingView, imageReloadParent, block);
            }
        });
        loadImage(imageBlock, imageView, loadingView, imageReloadParent, block);
    }

    /**
     * Shows the loading state and asks the image manager for block.imageId. A missing bitmap
     * brings back the reload area, while a bitmap is shown and sized by a layout listener; in both
     * cases the loading view is hidden afterwards.
     */
    private void loadImage(final View view, final ImageView imageView, final LoadingView loadingView, final RelativeLayout reloadView, final Block block) {
        reloadView.setVisibility(View.GONE);
        loadingView.setMode(LoadingView.MODE_LOADING);
        App.getInstance().getImageManager().getImage(block.imageId, new ImageManager.Listener() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap == null) {
                    reloadView.setVisibility(View.VISIBLE);
                } else {
                    // Width over height, used to keep the image's proportions when its width
                    // changes.
                    final float aspectRatio = (bitmap.getWidth() * 1.0f) / (bitmap.getHeight() * 1.0f);

                    block.imageLayoutListener =  new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The target width is the block's percentage of the block view width,
                            // scaled again by a resource percentage. A 1000-pixel view, width 50
                            // and a resource value of 80 give 1000 × 50 × 0.8 / 100 = 400 pixels,
                            // and with an aspect ratio of 2.0 a height of 200.
                            float widthScale = context.getResources().getInteger(R.integer.text_image_width_percent) / 100f;
                            int newWidth = (int) (view.getWidth() * block.imageWidth * widthScale / 100);

                            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                            // Resizing only when the width differs keeps the relayout requested
                            // here from causing another resize on the next global layout pass.
                            if (lp.width != newWidth) {
                                lp.width = newWidth;
                                lp.height = (int) (newWidth / aspectRatio);
                                imageView.requestLayout();
                            }
                        }
                    };

                    // The same listener is kept on the block so release can remove it.
                    imageView.getViewTreeObserver().addOnGlobalLayoutListener(block.imageLayoutListener);
                    imageView.setImageBitmap(bitmap);

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            App.getInstance().getImageViewManager().showView(imageView, imageView.getDrawable());
                        }
                    });
                }

                loadingView.setMode(LoadingView.MODE_HIDDEN);
            }
        });
    }

    /**
     * Detaches the layout listener of each loaded image block; blocks whose image never loaded
     * have no listener and are skipped.
     */
    public void release() {
        if (blocks == null)
            return;

        for (Block block : blocks) {
            if (block.type != Block.TYPE_IMAGE || block.imageLayoutListener == null)
                continue;

            ViewTreeObserver observer = block.imageView.getViewTreeObserver();
            // From JELLY_BEAN on, removeOnGlobalLayoutListener is used; earlier versions only have
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                observer.removeOnGlobalLayoutListener(block.imageLayoutListener);
            else
                observer.removeGlobalOnLayoutListener(block.imageLayoutListener);

            block.imageLayoutListener = null;
        }
    }

    /**
     * Sizes are set from the base dimensions times scale rather than from the current size, so
     * repeated calls do not compound: a 16-pixel base with scale 1.5 always gives 24 pixels. This
     * needs blocks from parse, and text views exist only after the layout has been built.
     */
    public void changeTextViewSize(float scale) {
        float textSize =  context.getResources().getDimension(R.dimen.lesson_text_size);
        float buttonTextSize = context.getResources().getDimension(R.dimen.lesson_code_block_button);

        for (Block block : blocks) {
            if (block.textView != null) {
                block.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * textSize);
            }
        }
        if (buttonsContainer.size() > 0) {
            for(Button button: buttonsContainer) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale*buttonTextSize);
            }
        }
    }

    /**
     * One parsed piece of lesson text. text and formattedText hold its content and index its
     * offset across all blocks; the other fields are set only for code or image blocks or once
     * views are built.
     */
    private static class Block {
        private static final int TYPE_TEXT = 201;
        private static final int TYPE_CODE = 202;
        private static final int TYPE_NOTE = 203;
        private static final int TYPE_IMAGE = 204;

        int type;
        String text;
        int index;
        SpannableStringBuilder formattedText;
        TextViewFixTouchConsume textView;
        ImageView imageView;
        String codeFormat;
        int imageId;
        /**
         * A percentage of the available width, taken from the width attribute.
         */
        int imageWidth;
        int codeId;
        ViewTreeObserver.OnGlobalLayoutListener imageLayoutListener;
    }
}
