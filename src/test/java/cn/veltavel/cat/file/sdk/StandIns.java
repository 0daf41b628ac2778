/*
 * Test helpers that start a Java program in a child process on the same JDK that runs the tests,
 * and that find a free local port for it. start blocks until the child prints its first line,
 * which callers treat as the sign that it is ready.
 */
package cn.veltavel.cat.file.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 以 README 中的命令启动 stubs/ 中的替身服务，读到它的第一行输出即已就绪
 */
public final class StandIns {

    public static Process start(String... args) throws IOException {
        // java.home points the child at the running JDK; the first argument is the source file to
        // run.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the child prints a line; null means its output closed first,
        // typically because it exited.
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            throw new IllegalStateException("stand-in did not start: " + command);
        }
        return process;
    }

    public static int freePort() throws IOException {
        // Port 0 asks the OS for any free port; the socket is closed on return so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
