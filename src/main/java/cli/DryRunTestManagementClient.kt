/*
 * Stands in for a test management connection without touching any server. Listing calls return
 * empty lists or an empty page, and sending an execution does nothing. Lookups and cycle creation
 * build their values from the input alone, so callers get plausible objects without a remote
 * service.
 */
package cli

import ge.devtool.app.testmanagement.api.TestManagementClient
import ge.devtool.app.testmanagement.api.TmsCase
import ge.devtool.app.testmanagement.api.TmsCycle
import ge.devtool.app.testmanagement.api.TmsFolder
import ge.devtool.app.testmanagement.api.TmsPage
import ge.devtool.app.testmanagement.api.TmsProject
import ge.devtool.app.testmanagement.api.TmsStatus
import ge.devtool.app.testmanagement.api.TmsStep

class DryRunTestManagementClient : TestManagementClient {
    override fun listProjects() = emptyList<TmsProject>()
    override fun listStatuses(projectId: String) = emptyList<TmsStatus>()
    override fun listFolders(projectId: String) = emptyList<TmsFolder>()
    /**
     * Returns an empty page that echoes the requested page number, whatever folder or case type is
     * asked for.
     */
    override fun listCases(folderId: String, caseTypeId: Long?, page: Int, pageSize: Int) =
        TmsPage(emptyList(), page, 0, true)
    /**
     * The third value is the code before its last "-T", so "ABC-T12" gives "ABC"; a code with no
     * "-T" is used whole.
     */
    override fun getCase(code: String) = TmsCase(code, code, code.substringBeforeLast("-T"))
    override fun getCaseSteps(caseId: String) = emptyList<TmsStep>()
    override fun listCyclesIn(projectId: String, page: Int) = emptyList<TmsCycle>()
    /**
     * The cycle's first value wraps the request name, so a name of Smoke gives new "Smoke".
     */
    override fun createCycle(request: NewCycleRequest) = TmsCycle("new \"${request.name()}\"", request.name(), request.projectId())
    override fun dryRun(request: DryRunRequest) = DryRunCycle("(dry run)")
    override fun sendExecution(request: DryRunRequest) = Unit
}
