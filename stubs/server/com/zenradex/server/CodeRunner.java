/*
 * Stand-in server (not part of the app): runs playground code with this machine's own
 * compilers and interpreters (python3, node, java, gcc, g++, ruby, php, bash when present),
 * in a temporary folder, with the given stdin and a time limit.
 */
package com.zenradex.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CodeRunner {
    private static final long RUN_SECONDS = 10;
    private static final long COMPILE_SECONDS = 30;
    private static final int MAX_OUTPUT = 64 * 1024;

    String run(String language, String code, String input) throws IOException, InterruptedException {
        String lang = language == null ? "" : language.toLowerCase(Locale.ROOT);
        File dir = Files.createTempDirectory("zenradex-run").toFile();
        try {
            switch (lang) {
                case "py":
                case "python":
                case "python3":
                    return interpret(dir, "main.py", code, input, "python3", "main.py");
                case "js":
                case "javascript":
                case "node":
                    return interpret(dir, "main.js", code, input, "node", "main.js");
                case "rb":
                case "ruby":
                    return interpret(dir, "main.rb", code, input, "ruby", "main.rb");
                case "php":
                    return interpret(dir, "main.php", code, input, "php", "main.php");
                case "sh":
                case "bash":
                    return interpret(dir, "main.sh", code, input, "bash", "main.sh");
                case "c":
                    return compileAndRun(dir, "main.c", code, input,
                            Arrays.asList("gcc", "-O1", "-o", "main", "main.c", "-lm"), Arrays.asList("./main"));
                case "cpp":
                case "c++":
                    return compileAndRun(dir, "main.cpp", code, input,
                            Arrays.asList("g++", "-O1", "-std=c++17", "-o", "main", "main.cpp"), Arrays.asList("./main"));
                case "java":
                    String main = javaClassName(code);
                    return compileAndRun(dir, main + ".java", code, input,
                            Arrays.asList("javac", "-nowarn", main + ".java"), Arrays.asList("java", "-cp", ".", main));
                case "web":
                case "html":
                case "css":
                    return code;
                default:
                    return "Running " + language + " code is not supported on this server.";
            }
        } finally {
            delete(dir);
        }
    }

    private String interpret(File dir, String file, String code, String input, String... command)
            throws IOException, InterruptedException {
        write(dir, file, code);
        if (!available(command[0]))
            return command[0] + " is not installed on this server.";
        return exec(dir, Arrays.asList(command), input, RUN_SECONDS).output;
    }

    private String compileAndRun(File dir, String file, String code, String input, List<String> compile, List<String> run)
            throws IOException, InterruptedException {
        write(dir, file, code);
        if (!available(compile.get(0)))
            return compile.get(0) + " is not installed on this server.";
        Result compiled = exec(dir, compile, "", COMPILE_SECONDS);
        if (compiled.exitCode != 0)
            return compiled.output;
        return exec(dir, run, input, RUN_SECONDS).output;
    }

    private static String javaClassName(String code) {
        Matcher m = Pattern.compile("public\\s+(?:final\\s+)?class\\s+(\\w+)").matcher(code);
        return m.find() ? m.group(1) : "Main";
    }

    private static boolean available(String program) {
        for (String dir : System.getenv("PATH").split(File.pathSeparator))
            if (new File(dir, program).canExecute())
                return true;
        return false;
    }

    private static Result exec(File dir, List<String> command, String input, long seconds)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder(new ArrayList<>(command)).directory(dir).redirectErrorStream(true).start();
        final InputStream stdout = process.getInputStream();
        final StringBuilder output = new StringBuilder();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    int n;
                    while ((n = stdout.read(buffer)) > 0) {
                        synchronized (output) {
                            if (output.length() < MAX_OUTPUT)
                                output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        });
        reader.start();
        OutputStream stdin = process.getOutputStream();
        try {
            if (input != null)
                stdin.write(input.getBytes(StandardCharsets.UTF_8));
            stdin.close();
        } catch (IOException ignored) {
        }
        boolean finished = process.waitFor(seconds, TimeUnit.SECONDS);
        if (!finished)
            process.destroyForcibly().waitFor();
        reader.join(2000);
        Result result = new Result();
        synchronized (output) {
            result.output = output.length() > MAX_OUTPUT ? output.substring(0, MAX_OUTPUT) : output.toString();
        }
        if (!finished)
            result.output += "\nTime limit exceeded (" + seconds + " s).";
        result.exitCode = finished ? process.exitValue() : -1;
        return result;
    }

    private static void write(File dir, String name, String code) throws IOException {
        Files.write(new File(dir, name).toPath(), (code == null ? "" : code).getBytes(StandardCharsets.UTF_8));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    private static class Result {
        String output;
        int exitCode;
    }
}
