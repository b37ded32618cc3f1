/*
 * Holds a parsed project as immutable records. Scenarios list their steps, chains list scenario
 * ids, and suites list (kind, id) items that can point at either. zephyr is a linked case key, or
 * null.
 */
package cli;

import java.io.File;
import java.util.List;
import java.util.Map;

/** A project folder as read from devscenario.json, suites.json and run-presets.json. */
public record ProjectModel(
        File folder,
        String appId,
        Map<String, Map<String, String>> profiles,
        List<Scenario> scenarios,
        List<Chain> chains,
        List<Suite> suites,
        List<Preset> presets) {

    /** A unit that a scenario runs; onFailure "continue" goes on after it fails. */
    public record Step(String unit, int retries, String onFailure) {}

    public record Scenario(String id, String name, List<Step> steps, List<String> mocks, String zephyr) {}

    public record Chain(String id, String name, List<String> scenarios, List<String> mocks) {}

    /**
     * Record equality on kind and id lets SuiteAnalyzer match items through a set.
     */
    public record SuiteItem(ItemKind kind, String id) {}

    public record Suite(String name, List<SuiteItem> items) {}

    /** A run preset; split is same, balanced or manual. */
    public record Preset(String name, List<String> devices, String split, Integer retries, boolean failFast) {}
}
