/*
 * Checks SrmSupplierGroup.beforeF7Select, which prepares a supplier-group F7 list for an org.
 * Given an org, it must pass the org id as the text parameter useOrg and add list filters that
 * keep only groups under the default group standard. A null or zero org must change nothing.
 * Records are written with TestRecords.save into a store shared by all tests. The filters are
 * judged by running them with QueryServiceHelper and comparing the group ids they select, not by
 * their form.
 */
package kd.scm.common.util;

import static kd.scm.common.TestRecords.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SrmSupplierGroupTest {

    @Test
    void f7OfOrgListsOnlyGroupsOfStandardInUse() {
        // The default standard and a second, non-default one each get one group, so a filter on
        // the wrong standard would list SG-02.
        DynamicObject standard = save("bd_suppliergroupstandard", "number", "SG-DEF", "name", "SG在用标准", "isdefault", true);
        DynamicObject other = save("bd_suppliergroupstandard", "number", "SG-OTH", "name", "SG其他标准");
        save("bd_suppliergroup", "number", "SG-01", "name", "SG在用分类", "standard", standard);
        Object foreign = save("bd_suppliergroup", "number", "SG-02", "name", "SG其他分类", "standard", other).getPkValue();
        // the store is shared: the standard in use is the first default one saved, maybe not ours
        Object inUse = QueryServiceHelper.query("bd_suppliergroupstandard", "id",
                new QFilter[]{new QFilter("isdefault", "=", true)}).get(0).get("id");

        ListShowParameter f7 = new ListShowParameter();
        SrmSupplierGroup.beforeF7Select(new BeforeF7SelectEvent(this, f7), 1201L);

        // The org id goes in as a Long but must come back as the string "1201".
        assertEquals("1201", f7.getCustomParams().get("useOrg"));
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        // The filters are resolved to ids, so any filter set that selects the same rows passes.
        List<Object> listed = ids(filters.toArray(new QFilter[0]));
        assertFalse(listed.contains(foreign));
        // Lists are compared in order, so the F7 filters must return the same groups, in the same
        // order, as a plain filter on the in-use standard.
        assertEquals(ids(new QFilter[]{new QFilter("standard", "=", inUse)}), listed);
    }

    @Test
    void noOrgLeavesF7Unfiltered() {
        // Null and zero are both treated as no org.
        for (Long org : new Long[]{null, 0L}) {
            ListShowParameter f7 = new ListShowParameter();
            SrmSupplierGroup.beforeF7Select(new BeforeF7SelectEvent(this, f7), org);
            assertTrue(f7.getCustomParams().isEmpty());
            assertTrue(f7.getListFilterParameter().getQFilters().isEmpty());
        }
    }

    /**
     * Runs the filters against bd_suppliergroup and returns the selected ids in the order the
     * query gives them.
     */
    private static List<Object> ids(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query("bd_suppliergroup", "id", filters).forEach(row -> ids.add(row.get("id")));
        return ids;
    }
}
