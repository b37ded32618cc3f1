package cli;

/** An auto cycle to create in a Jira project. */
public record NewCycleRequest(String projectId, String name) {}
