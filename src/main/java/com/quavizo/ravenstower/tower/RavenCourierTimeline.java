/*
 * Adds a timeline entry to one side of a tower link: when outgoing, to each of the source's
 * connections aimed at the target, and otherwise to each of the target's connections aimed at the
 * source.
 */
package com.quavizo.ravenstower.tower;

public final class RavenCourierTimeline {
    private RavenCourierTimeline() {
    }

    public static void append(RavenTowerRecord source, RavenTowerRecord target,
                              RavenTowerTimelineEntry entry, boolean outgoing) {
        RavenTowerRecord marked = outgoing ? source : target;
        RavenTowerRecord reference = outgoing ? target : source;
        for (RavenTowerConnection connection : marked.getConnections()) {
            if (!connection.getTargetTowerId().equals(reference.getTowerId())) continue;
            connection.addTimelineEntry(entry);
        }
    }
}
