package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class StatusCommandTest {

    @Test
    void chunkstatusAnswersWithTheRunningNumbers() {
        try (TestServer s = TestServer.start()) {
            assertTrue(s.plugin().isEnabled());
            s.run("join Alice op");
            s.run("join Bob");
            s.ticks(40);
            s.clear();
            s.run("sudo Alice chunkstatus");
            List<String> lines = s.messages("Alice");
            int loaded = Bukkit.getWorlds().stream().mapToInt((World w) -> w.getLoadedChunks().length).sum();
            assertTrue(loaded > 0);
            assertEquals("--- ChunkManager v1.0.0 Status ---", lines.get(0));
            assertTrue(lines.get(1).matches("Server TPS: [\\d.]+/20\\.0 \\([\\d.]+ms tick\\)"), lines.get(1));
            assertTrue(lines.contains("Online players: 2"), lines.toString());
            assertTrue(lines.contains("Loaded chunks: " + loaded), lines.toString());

            s.clear();
            s.run("sudo Bob chunkstatus");
            assertEquals(List.of("You don't have permission to use this command."), s.messages("Bob"));
        }
    }
}
