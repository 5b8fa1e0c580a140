package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LanguageTest {

    private static List<String> reply(TestServer s, String line) {
        s.clear();
        s.run(line);
        return s.messages("console");
    }

    @Test
    void chunklangSwitchesMessagesAndMissingKeysFallBackToEnglish() throws Exception {
        try (TestServer s = TestServer.start()) {
            // English by default; {code} filled, &-colours translated (messages() strips them)
            assertTrue(reply(s, "chunklang xx").contains("Unknown language: xx"));
            List<String> list = reply(s, "chunklang");
            assertTrue(list.contains("Current language: English") && list.contains("  - es (Español)"), list.toString());

            assertTrue(reply(s, "chunklang ES").contains("Idioma cambiado a Español."));
            assertEquals("es", s.plugin().getConfig().getString("language"));
            assertTrue(reply(s, "chunklang xx").contains("Idioma desconocido: xx"));

            // The saved choice survives a restart
            s.restart();
            assertTrue(reply(s, "chunklang xx").contains("Idioma desconocido: xx"));

            // A key removed from the owner's es.yml falls back to English after /chunkreload
            Path es = s.dataFolder().toPath().resolve("lang/es.yml");
            Files.write(es, Files.readAllLines(es).stream().filter(l -> !l.startsWith("invalid-lang:"))
                    .collect(Collectors.toList()));
            assertTrue(reply(s, "chunkreload").contains("Configuración recargada."));
            assertTrue(reply(s, "chunklang xx").contains("Unknown language: xx"));
        }
    }
}
