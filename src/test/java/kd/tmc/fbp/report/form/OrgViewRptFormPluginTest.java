/*
 * Opens the example's flat form over fresh sample data and drives its filter fields through the
 * model. The tests check how the plug-in shows and clears fields, which ids the pickers offer,
 * what tip verifyQuery gives and how beforeQuery fills the org filter.
 */
package kd.tmc.fbp.report.form;

import static kd.tmc.fbp.example.ReportRunner.orgs;
import static kd.tmc.fbp.example.ReportRunner.pick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.example.BalanceReportForm;
import kd.tmc.fbp.example.ReportRunner;
import kd.tmc.fbp.example.SampleData;

/** The form plug-in through the example's form, its events fired as the platform fires them. */
class OrgViewRptFormPluginTest {
    private BalanceReportForm form;
    private IDataModel model;

    @BeforeEach
    void open() {
        SampleData.load();
        form = ReportRunner.openForm("flat");
        model = form.getModel();
    }

    /**
     * Switches to the org-view way first, so the view field applies, then sets the view as loaded
     * base data.
     */
    private void chooseView(long viewId) {
        model.setValue("filter_queryway", "orgview");
        model.setValue("filter_orgview", SampleData.load("bos_org_viewschema", viewId));
    }

    /** The tip verifyQuery shows, or null when it passes. */
    private String verify() {
        // Clears the tip first so that a tip from an earlier call is not read as this one's; a
        // pass must leave no tip.
        form.getView().showTipNotification(null);
        boolean passed = form.verifyQuery(ReportRunner.queryParam(form));
        assertEquals(passed, form.getView().getTip() == null);
        return form.getView().getTip();
    }

    @Test
    void queryWaySwitchShowsTheViewFieldAndClearsTheOtherField() {
        assertFalse(form.getView().isVisible("filter_orgview"));
        model.setValue("filter_org", orgs(101L));
        chooseView(8L);
        assertTrue(form.getView().isVisible("filter_orgview"));
        // Org 101 is chosen again because choosing view 8 cleared it. Switching back to the org
        // way then clears the view but keeps that one org.
        model.setValue("filter_org", orgs(101L));
        model.setValue("filter_queryway", "org");
        assertFalse(form.getView().isVisible("filter_orgview"));
        assertNull(model.getValue("filter_orgview"));
        assertEquals(1, ((java.util.List<?>) model.getValue("filter_org")).size());
        chooseView(9L);
        assertNull(model.getValue("filter_org"));
        model.setValue("filter_org", orgs(101L));
        model.setValue("filter_orgview", SampleData.load("bos_org_viewschema", 8L));
        // Changing from view 9 to view 8 clears the chosen orgs again.
        assertNull(model.getValue("filter_org"));
    }

    @Test
    void pickersListOnlyAuthorizedViewsAndOrgs() {
        assertEquals("[id in [8, 9]] {}", pick(form, "filter_orgview"));
        assertEquals("[id in [100, 101, 103, 104, 105]] {}", pick(form, "filter_org"));
        model.setValue("filter_queryway", "orgview");
        // In the org-view way with no view chosen, the org picker is cancelled instead of listing
        // orgs.
        assertEquals("cancelled", pick(form, "filter_org"));
        chooseView(9L);
        // With view 9 chosen, the org picker lists that view's authorized orgs and passes the
        // view's scheme number.
        assertEquals("[id in [101, 103, 104]] {orgViewSchemeNumber=FV01}", pick(form, "filter_org"));
    }

    @Test
    void verifyQueryRefusesWhatTheUserMayNotQuery() {
        assertNull(verify());
        // 102 is not among the authorized orgs, so this choice is refused.
        model.setValue("filter_org", orgs(101L, 102L));
        assertEquals("无所选资金组织权限，请重新选择。", verify());
        model.setValue("filter_queryway", null);
        assertEquals("请填写查询方式。", verify());
        model.setValue("filter_queryway", "orgview");
        assertEquals("请选择组织视图。", verify());
        chooseView(10L);
        assertEquals("无该组织视图权限，请重新选择。", verify());
        chooseView(8L);
        model.setValue("filter_org", orgs(101L, 102L));
        // Under view 8, 102 is refused again, while 101 and 105 together pass.
        assertEquals("无所选资金组织权限或所选资金组织已不在视图中，请重新选择资金组织。", verify());
        model.setValue("filter_org", orgs(101L, 105L));
        assertNull(verify());
    }

    @Test
    void beforeQueryPutsTheChosenOrgIdsIntoTheOrgFilter() {
        ReportQueryParam param = ReportRunner.queryParam(form);
        form.beforeQuery(param);
        // With no org chosen, the org filter stays null; chosen orgs go in as their ids.
        assertNull(param.getFilter().getFilterItem("filter_org").getValue());
        model.setValue("filter_org", orgs(101L, 103L));
        form.beforeQuery(param);
        assertEquals(Arrays.asList(101L, 103L), param.getFilter().getFilterItem("filter_org").getValue());
    }
}
