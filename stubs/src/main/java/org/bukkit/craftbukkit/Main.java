// Stand-in for the server's console start: `java -cp stubs.jar:lib/* org.bukkit.craftbukkit.Main`
// in a server folder loads plugins/*.jar, then runs each line of standard input (then waits for the
// tasks it started); `stop` or the end of input stops the server.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.craftbukkit.v1_0_R1.CraftServer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(".").getAbsoluteFile();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        List<URL> locations = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars)
                locations.add(jar.toURI().toURL());
        }
        CraftServer server = CraftServer.start(folder, locations);
        server.drain();
        server.takeOutput();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("stop"))
                break;
            server.command(line);
            server.drain();
            server.takeOutput();
        }
        server.stop();
        System.exit(0);
    }
}
