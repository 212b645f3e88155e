package com.briretia.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a program's main in a new JVM, as a user runs it, with the test classpath. */
public class Programs {

    /** Runs main of the class with the given JVM options and arguments; returns what it printed. */
    public static String run(List<String> jvmOptions, Class<?> main, String... args) throws Exception {
        Process p = start(jvmOptions, main, args);
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    public static Process start(List<String> jvmOptions, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
