package cli;

/** One test execution: a case's status in a cycle. */
public record DryRunRequest(String projectKey, String testCaseKey, String testCycleKey, String statusName) {}
