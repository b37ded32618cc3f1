/*
 * Declares what the program needs from a test-management server, along with the plain records
 * those calls return. Statuses, folders and cycles are looked up by project id, and cases by
 * folder id. A result is sent with sendExecution, while dryRun only reports which cycle would
 * receive it.
 */
package ge.devtool.app.testmanagement.api

import cli.DryRunCycle
import cli.DryRunRequest
import cli.NewCycleRequest

data class TmsProject(val id: String, val key: String)
data class TmsStatus(val id: String, val name: String)
data class TmsFolder(val id: String, val name: String)
data class TmsCase(val key: String, val name: String, val projectKey: String)
data class TmsStep(val text: String)
data class TmsCycle(val key: String, val name: String, val projectKey: String)
/**
 * One page of cases: page repeats the index that was asked for, total is the server's count, and
 * last says whether any pages follow.
 */
data class TmsPage(val cases: List<TmsCase>, val page: Int, val total: Int, val last: Boolean)

/** A test-management server (Zephyr Scale); ids are Jira project keys. */
interface TestManagementClient {
    fun listProjects(): List<TmsProject>
    fun listStatuses(projectId: String): List<TmsStatus>
    fun listFolders(projectId: String): List<TmsFolder>
    /**
     * caseTypeId may be null when no case type is wanted.
     */
    fun listCases(folderId: String, caseTypeId: Long?, page: Int, pageSize: Int): TmsPage
    fun getCase(code: String): TmsCase
    fun getCaseSteps(caseId: String): List<TmsStep>
    fun listCyclesIn(projectId: String, page: Int): List<TmsCycle>
    fun createCycle(request: NewCycleRequest): TmsCycle

    /** Where [request] would be sent, sending nothing. */
    fun dryRun(request: DryRunRequest): DryRunCycle

    /** Sends one test execution. */
    fun sendExecution(request: DryRunRequest)
}
