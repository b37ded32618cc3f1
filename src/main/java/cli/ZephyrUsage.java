/*
 * Holds one fixed block of command-line help text for the result-reporting options and the push
 * and check subcommands. A single shared instance exposes it through a getter.
 */
package cli;

public final class ZephyrUsage {
   /**
    * Shared instance. The private constructor keeps outside code from creating another, so callers
    * reach the text through this field.
    */
   public static final ZephyrUsage INSTANCE = new ZephyrUsage();
   /**
    * Three newline characters split the text into four paragraphs, one for each option group or
    * subcommand.
    */
   private static final String zephyrUsage = "--zephyr reports each scenario's result to Zephyr Scale after the run (needs --artifact-root; results come from run.json there). Settings come from the project's test-management.json; the token from DS_ZEPHYR_TOKEN. A problem reporting is printed as a warning and leaves the exit code as the run set it; with --zephyr-strict it exits 1.\n--zephyr-cycle KEY sends every project's results to cycle KEY; PROJ=KEY (repeatable) picks the cycle per Jira project, other projects use the settings. --zephyr-cycle-name TEMPLATE names auto cycles instead of the settings' template ({project}, {module}, {date}, {source}, {branch}). --zephyr-dry-run prints what would be sent and sends nothing.\ndevscenario zephyr push <artifact-root> reports a finished run again from its run.json: cases already sent to the same cycle are not sent twice (zephyr-ledger.json), the report goes to zephyr-push.json. --project names the project folder when run.json's input isn't there.\ndevscenario zephyr check checks the settings and the token: lists the execution statuses of each Jira project the project's linked scenarios use. Exits 1 when something is missing.";

   private ZephyrUsage() {
   }

   /**
    * Returns the same static string on every call, whichever instance it is called on.
    */
   public final String getZephyrUsage() {
      return zephyrUsage;
   }
}
