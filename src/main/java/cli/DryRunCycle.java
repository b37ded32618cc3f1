package cli;

/** Where a dry run's execution would have gone. */
public record DryRunCycle(String key) {}
