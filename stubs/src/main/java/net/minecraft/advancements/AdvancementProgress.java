// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement are met.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = List.copyOf(criteria);
    }

    /** Meets a criterion; false when it is unknown or already met. */
    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    /** Un-meets a criterion; false when it wasn't met. */
    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }

    /** The criteria met, in the order met; for the host, which sends them to the client. */
    public List<String> met() {
        return List.copyOf(done);
    }

    /** Every criterion met (an advancement without criteria is never done). */
    public boolean isDone() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }
}
