// Stand-in for the game's dedicated server (server.jar): refuses to start without eula=true in
// eula.txt, prints a line with "Done (" when ready, answers "help" with one "System chat: /<command> …"
// line per command, echoes other commands and exits 0 on "stop" (or when its console closes).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Locale;

public class Main {
    private static final String[] COMMANDS = {"ban <targets> [<reason>]", "gamemode <gamemode> [<target>]",
            "give <targets> <item> [<count>]", "help [<command>]", "kick <targets> [<reason>]", "list [uuids]",
            "op <targets>", "say <message>", "stop", "time (add|query|set)", "weather (clear|rain|thunder)"};

    public static void main(String[] args) throws IOException {
        long start = System.nanoTime();
        Path eula = Path.of("eula.txt");
        if (!Files.exists(eula) || !Files.readString(eula).contains("eula=true")) {
            log("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
            System.exit(1);
        }
        log("Preparing level \"world\"");
        log(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - start) / 1e9));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim().replaceFirst("^/", "");
            if (line.equals("stop")) {
                log("Stopping the server");
                return;
            }
            if (line.equals("help")) {
                for (String c : COMMANDS) log("System chat: /" + c);
            } else if (!line.isEmpty()) {
                log(line);
            }
        }
    }

    private static void log(String msg) {
        System.out.printf("[%tT] [Server thread/INFO]: %s%n", new Date(), msg);
    }
}
