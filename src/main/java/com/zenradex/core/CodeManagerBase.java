package com.zenradex.core;

import com.android.volley.Response;
import com.zenradex.core.web.CodeResult;
import com.zenradex.core.web.CompileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;
import com.zenradex.core.web.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CodeManagerBase {
    private static final int SOURCE_TEXT = 0;
    private static final int SOURCE_OWN = 1;
    private static final int SOURCE_PUBLIC = 2;
    private static final int SOURCE_SAMPLE = 3;

    private final WebService webService;
    private final List<Response.Listener<CodeResult>> loadListeners = new ArrayList<>();
    private int source;
    private String language;
    private int codeId;
    private int sampleId;
    private String publicId;
    private String name;
    private int userId;
    private boolean isPublic;
    private String sourceCode;
    private String cssCode;
    private String jsCode;
    private String savedSourceCode;
    private String savedCssCode;
    private String savedJsCode;
    private boolean isLoaded;
    private boolean isLoading;
    private boolean isDefaultCode;

    protected CodeManagerBase(WebService webService) {
        this.webService = webService;
    }

    protected void initialize(String language, String publicId) {
        this.language = language;
        this.publicId = publicId;
        source = SOURCE_PUBLIC;
    }

    protected void initialize(String language, int codeId) {
        this.language = language;
        this.codeId = codeId;
        source = SOURCE_OWN;
    }

    protected void initializeSample(String language, int sampleId) {
        this.language = language;
        this.sampleId = sampleId;
        source = SOURCE_SAMPLE;
    }

    protected void initialize(String language, String html, String css, String js) {
        this.language = language;
        source = SOURCE_TEXT;
        sourceCode = html;
        cssCode = css;
        jsCode = js;
        markSaved();
        isDefaultCode = true;
        isLoaded = true;
    }

    public Pattern getInputPattern() {
        return null;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void load(Response.Listener<CodeResult> listener) {
        if (isLoaded) {
            if (listener != null)
                listener.onResponse(new CodeResult());
            return;
        }
        if (listener != null)
            loadListeners.add(listener);
        if (isLoading)
            return;
        isLoading = true;

        String action = "Playground/GetCode";
        ParamMap params = ParamMap.create();
        if (source == SOURCE_PUBLIC) {
            params.add("publicId", publicId);
        } else if (source == SOURCE_SAMPLE) {
            action = "Playground/GetSample";
            params.add("id", sampleId).add("language", language);
        } else {
            params.add("id", codeId);
        }
        webService.request(CodeReply.class, action, params, new Response.Listener<CodeReply>() {
            @Override
            public void onResponse(CodeReply reply) {
                isLoading = false;
                if (reply.isSuccessful()) {
                    CodeData code = reply.code;
                    if (code != null) {
                        if (source == SOURCE_SAMPLE) {
                            if (code.language != null)
                                language = code.language;
                        } else {
                            apply(code);
                        }
                        sourceCode = code.sourceCode;
                        cssCode = code.cssCode;
                        jsCode = code.jsCode;
                    }
                    markSaved();
                    isLoaded = true;
                }
                CodeResult result = toCodeResult(reply);
                List<Response.Listener<CodeResult>> listeners = new ArrayList<>(loadListeners);
                loadListeners.clear();
                for (Response.Listener<CodeResult> listener : listeners)
                    listener.onResponse(result);
            }
        });
    }

    public void save(final Response.Listener<CodeResult> listener) {
        final String savingSource = sourceCode;
        final String savingCss = cssCode;
        final String savingJs = jsCode;
        webService.request(CodeReply.class, "Playground/SaveCode", ParamMap.create()
                .add("id", codeId)
                .add("name", name)
                .add("language", language)
                .add("sourceCode", savingSource)
                .add("cssCode", savingCss)
                .add("jsCode", savingJs)
                .add("isPublic", isPublic), new Response.Listener<CodeReply>() {
            @Override
            public void onResponse(CodeReply reply) {
                if (reply.isSuccessful()) {
                    if (reply.code != null)
                        apply(reply.code);
                    savedSourceCode = savingSource;
                    savedCssCode = savingCss;
                    savedJsCode = savingJs;
                    isDefaultCode = false;
                    source = SOURCE_OWN;
                }
                if (listener != null)
                    listener.onResponse(toCodeResult(reply));
            }
        });
    }

    public void compile(Response.Listener<CompileResult> listener) {
        compile("", listener);
    }

    public void compile(String input, Response.Listener<CompileResult> listener) {
        webService.request(CompileResult.class, "Playground/Compile", ParamMap.create()
                .add("language", language)
                .add("code", sourceCode != null ? sourceCode : "")
                .add("input", input), listener);
    }

    /** True when the code reads input (getInputPattern), so it is asked for before a run. */
    public boolean needsInput() {
        Pattern pattern = getInputPattern();
        return pattern != null && sourceCode != null && pattern.matcher(sourceCode).find();
    }

    public String getWebCode() {
        String html = sourceCode != null ? sourceCode : "";
        if (cssCode != null && cssCode.length() > 0) {
            String style = "<style>\n" + cssCode + "\n</style>\n";
            int head = html.toLowerCase().indexOf("</head>");
            html = head >= 0 ? html.substring(0, head) + style + html.substring(head) : style + html;
        }
        if (jsCode != null && jsCode.length() > 0) {
            String script = "<script>\n" + jsCode + "\n</script>\n";
            int body = html.toLowerCase().lastIndexOf("</body>");
            html = body >= 0 ? html.substring(0, body) + script + html.substring(body) : html + script;
        }
        return html;
    }

    public boolean hasChanges() {
        return isLoaded && (!same(sourceCode, savedSourceCode) || !same(cssCode, savedCssCode) || !same(jsCode, savedJsCode));
    }

    public boolean isDefaultCode() {
        return isDefaultCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserId() {
        return userId;
    }

    public void setAsNewCode() {
        codeId = 0;
        publicId = null;
        userId = 0;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getCssCode() {
        return cssCode;
    }

    public void setCssCode(String cssCode) {
        this.cssCode = cssCode;
    }

    public String getJsCode() {
        return jsCode;
    }

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }

    private void apply(CodeData code) {
        codeId = code.id;
        publicId = code.publicId;
        userId = code.userId;
        isPublic = code.isPublic;
        if (code.name != null)
            name = code.name;
        if (code.language != null)
            language = code.language;
    }

    private static CodeResult toCodeResult(ServiceResult reply) {
        CodeResult result = new CodeResult();
        result.setError(reply.getError());
        return result;
    }

    private void markSaved() {
        savedSourceCode = sourceCode;
        savedCssCode = cssCode;
        savedJsCode = jsCode;
    }

    private static boolean same(String a, String b) {
        if (a == null || a.length() == 0)
            return b == null || b.length() == 0;
        return a.equals(b);
    }

    // the reply of Playground/GetCode, GetSample and SaveCode with every part of the code (models.Code has no css/js)
    public static class CodeReply extends ServiceResult {
        private CodeData code;
    }

    private static class CodeData {
        private int id;
        private String publicId;
        private String name;
        private String language;
        private int userId;
        private boolean isPublic;
        private String sourceCode;
        private String cssCode;
        private String jsCode;
    }
}
