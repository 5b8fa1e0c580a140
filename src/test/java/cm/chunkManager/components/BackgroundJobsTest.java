package cm.chunkManager.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cm.chunkManager.TestServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;

/** Background jobs that watch the server: automatic maintenance and dynamic radius, the entity limiter, chunk costs. */
class BackgroundJobsTest {

    /** Ticks up to the next performance check (every 200 ticks); the tick before it lasts lagMs, seen by the check. */
    private static String check(TestServer s, int lagMs) {
        // Finds the next multiple of 200. For example, at tick 250 it is 400: the server runs to
        // 398, tick 399 lags, and the check at 400 sees it.
        long next = (s.server().currentTick() / 200 + 1) * 200;
        s.ticks((int) (next - 2 - s.server().currentTick()));
        s.run("lag " + lagMs);
        s.ticks(1);
        s.run("lag 0");
        s.ticks(1);
        s.clear();
        s.run("maintenance status");
        // The second status line carries the mode and the radius.
        return s.messages("console").get(1);
    }

    @Test
    void slowTicksTurnMaintenanceOnAndStepTheRadiusDownThenBack() {
        try (TestServer s = TestServer.start(Map.of("dynamic-radius.high-tick-threshold", 30.0,
                "dynamic-radius.low-tick-threshold", 20.0, "maintenance.tick-time-threshold", 50.0))) {
            // average tick after one slow tick: 5 % of it; maintenance over 50 ms, poor over 30, excellent up to 20
            assertEquals("Maintenance mode: ENABLED (radius 2)", check(s, 1100));
            assertTrue(s.server().logs().stream().anyMatch(l -> l.contains("Maintenance mode enabled. Chunk radius: 2")));
            // A healthy check turns automatic maintenance off and raises the radius by one step.
            assertEquals("Maintenance mode: DISABLED (radius 3)", check(s, 0));
            // 700 ms gives 35 ms: poor, so the radius drops to 2, but under 50 ms, so maintenance
            // stays off.
            assertEquals("Maintenance mode: DISABLED (radius 2)", check(s, 700));
            assertEquals("Maintenance mode: DISABLED (radius 3)", check(s, 0));
            s.run("maintenance on"); // by hand: healthy ticks leave its radius alone
            assertEquals("Maintenance mode: ENABLED (radius 2)", check(s, 0));
        }
    }

    @Test
    void entityLimiterCullsALoadingChunkToTheLimitsAndKeepsProtectedOnes() throws InterruptedException {
        try (TestServer s = TestServer.start(Map.of("entity-limiter.enabled", true, "entity-limiter.item-limit", 2,
                "entity-limiter.passive-limit", 2, "entity-limiter.hostile-limit", 2, "entity-limiter.total-limit", 5,
                "entity-limiter.cull-cooldown", 500, "entity-limiter.protected-types", List.of("SKELETON")))) {
            s.server().unloadDelay = 1;
            for (String mob : List.of("ITEM 5", "COW 4", "WOLF 1", "ZOMBIE 4", "VILLAGER 3", "SKELETON 3"))
                s.run("summon world 100 100 " + mob); // chunk 6, 6
            Entity[] mobs = s.server().getWorld("world").getChunkAt(6, 6).getEntities();
            // Tamed wolves are protected, so the single wolf stays.
            for (Entity e : mobs) if (e instanceof Tameable wolf) wolf.setTamed(true);
            // One named zombie, which is protected as well.
            Arrays.stream(mobs).filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().orElseThrow().setCustomName("Bob");
            // An unload delay of 1 lets the server drop the unwatched chunk within these 20 ticks.
            s.ticks(20); // nobody near: the server unloads the chunk
            Thread.sleep(500); // past the cull cooldown of its first load
            s.run("join Alice");
            s.run("tp Alice 100 64 100"); // the chunk loads again
            // The per-kind limit of 2 leaves 2 items, 2 cows and 2 zombies, one of them named. The
            // unprotected remainder, 2 + 2 + 1 = 5, already meets the total limit, so nothing more
            // is culled.
            Map<EntityType, Long> left = Arrays.stream(s.server().getWorld("world").getChunkAt(6, 6).getEntities())
                    .filter(e -> e.getType() != EntityType.PLAYER)
                    .collect(Collectors.groupingBy(Entity::getType, Collectors.counting()));
            // per kind down to 2, then the unprotected ones down to 5 in all; tamed, named, villagers, protected types stay
            assertEquals(Map.of(EntityType.ITEM, 2L, EntityType.COW, 2L, EntityType.WOLF, 1L, EntityType.ZOMBIE, 2L,
                    EntityType.VILLAGER, 3L, EntityType.SKELETON, 3L), left);
        }
    }

    @Test
    void chunkCostsOfLoadedChunksFeedCmtop() {
        try (TestServer s = TestServer.start(Map.of("chunk-cost.update-interval", 20))) {
            // Block 100 is in chunk 100 >> 4 = 6, and the chests at -40 and -41 are in chunk -3.
            s.run("summon world 100 100 ZOMBIE 4");
            s.run("setblock world -40 70 -40 CHEST");
            s.run("setblock world -41 70 -40 CHEST");
            s.clear();
            s.run("cmtop");
            assertEquals(List.of("No chunk cost data yet."), s.messages("console"));
            s.ticks(20);
            s.clear();
            s.run("cmtop");
            List<String> lines = s.messages("console");
            // Costs fit 2 per entity and 5 per tile entity: 2 chests give 10 and 4 zombies give 8.
            assertEquals(List.of("#1 world [-3, -3] cost 10 entities 0 tiles 2", "#2 world [6, 6] cost 8 entities 4 tiles 0"),
                    lines.subList(1, 3), lines.toString());
            s.server().getWorld("world").getChunkAt(6, 6).unload(); // an unloaded chunk leaves the ranking at once
            s.clear();
            s.run("cmtop");
            assertTrue(s.messages("console").stream().noneMatch(l -> l.contains("[6, 6]")), s.messages("console").toString());
        }
    }
}
