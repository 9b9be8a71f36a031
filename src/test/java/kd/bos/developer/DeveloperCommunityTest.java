/*
 * Drives the developer community code through the platform helpers: polling login from a session
 * attribute and an app-cache key, recharge, consume and delete clicked from a list with a dialog,
 * and both services called directly. Helpers save bos_comm_user rows and read back credits, record
 * counts and field values by uid. Each test uses its own primary keys and uids, so one test's rows
 * do not enter another's checks, while within a test each step relies on the credits left by the
 * steps before it.
 */
package kd.bos.developer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.developer.openapi.CloudDeveloperService;
import kd.bos.developer.plugin.SelectcollRechargePlugin;
import kd.bos.developer.pojo.CommunitySessionUser;
import kd.bos.developer.service.Impl.CommunityConsumeServiceImpl;
import kd.bos.developer.service.Impl.CommunityRechargeImpl;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;

class DeveloperCommunityTest {

    /**
     * Name and nickname are built from the uid, so uid 2010 gives the name u2010 checked in the
     * login test.
     */
    private static void user(long pk, long uid, int available, int used) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_comm_user");
        Map.of("id", pk, "uid", uid, "name", "u" + uid, "nickname", "n" + uid, "availablecredit", available, "usedcredit", used)
                .forEach(user::set);
        SaveServiceHelper.save(new DynamicObject[]{user});
    }

    /**
     * Reloads the row by primary key, so the value is what the services saved.
     */
    private static Object credit(long pk, String field) {
        return BusinessDataServiceHelper.loadSingle(pk, "bos_comm_user").get(field);
    }

    private static int records(String entity, long uid) {
        return values(entity, uid, "id").size();
    }

    private static List<String> values(String entity, long uid, String field) {
        List<String> values = new ArrayList<>();
        for (Row row : QueryServiceHelper.queryDataSet("t", entity, field, new QFilter("uid", "=", uid).toArray(), null)) {
            // Values are read as strings, so numeric type fields are compared against "1" and "2".
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    void pollingLoginGivesTheSessionUserOnceAndCodedFailures() {
        user(10L, 2010L, 50, 5);
        CloudDeveloperService api = new CloudDeveloperService();
        // A working login needs both links: the session holds the developer uid, and the
        // cloudDeveloper app cache maps the key ok to that session.
        SessionDAOFactory.getSessionDAO("s-ok").setAttribute("developer_uid", "2010");
        AppCache.get("cloudDeveloper").put("ok", "s-ok");
        CustomApiResult<CommunitySessionUser> result = api.pollingLogin("ok");
        assertTrue(result.isStatus());
        assertEquals("s-ok", result.getData().getSessionId());
        assertEquals("u2010", result.getData().getCommunityUser().getName());
        assertEquals(50, result.getData().getCommunityUser().getAvailablecredit());
        // Polling the same key again gives error -1, so a login result is handed out once.
        assertEquals("-1", api.pollingLogin("ok").getErrorCode());

        AppCache.get("cloudDeveloper").put("nouid", "s-nouid");
        // A session without developer_uid gives error 200; a uid with no user row, 9999, gives
        // 300.
        assertEquals("200", api.pollingLogin("nouid").getErrorCode());
        SessionDAOFactory.getSessionDAO("s-nouser").setAttribute("developer_uid", "9999");
        AppCache.get("cloudDeveloper").put("nouser", "s-nouser");
        assertEquals("300", api.pollingLogin("nouser").getErrorCode());

        CustomApiResult<?> qa = api.qaPolling("q", null, null, 1, null, null, 0);
        assertEquals("400", qa.getErrorCode());
        assertEquals("service is not available.", qa.getMessage());
    }

    @Test
    void listRechargeThroughDialogConsumeAndDelete() {
        user(20L, 2020L, 60000, 40000);
        user(21L, 2021L, 1000, 0);
        BillList list = new BillList("billlistap");
        IFormView view = new IFormView(new SelectcollRechargePlugin(), new FormShowParameter(), null, list);

        // With nothing selected the recharge button only warns and opens no dialog.
        view.clickToolbarItem("selecttrchargebtn");
        assertEquals(List.of("请先选择数据"), view.getNotifications());
        assertNull(view.getChildView());

        list.select(20L, 21L);
        view.clickToolbarItem("selecttrchargebtn");
        // Without setting a type, size 2 replaces 60000 available and 40000 used with 200000 and
        // 0.
        view.getChildView().getModel().setValue("rechargesize", "2");
        view.getChildView().clickButton("btnok");
        assertEquals("充值成功", view.getNotifications().get(1));
        assertEquals(200000, credit(20L, "availablecredit"));
        assertEquals(0, credit(20L, "usedcredit"));
        assertEquals(1, records("bos_comm_recharge_record", 2021L));

        view.clickToolbarItem("selecttrchargebtn");
        // Type 2 adds instead: each selected user's 200000 becomes 300000.
        view.getChildView().getModel().setValue("rechargetype", "2");
        view.getChildView().clickButton("btnok");
        assertEquals(300000, credit(21L, "availablecredit"));

        view.clickToolbarItem("consume");
        // Notifications accumulate across clicks: 0 is the empty-selection warning, 1 and 2 the
        // recharges, 3 this consume.
        assertEquals("消费成功", view.getNotifications().get(3));
        // Consume from the list charges 1000: 300000 drops to 299000 and used rises from 0 to
        // 1000.
        assertEquals(299000, credit(20L, "availablecredit"));
        assertEquals(1000, credit(20L, "usedcredit"));
        assertEquals(1, records("bos_comm_consume", 2020L));

        user(22L, 2022L, 500, 0);
        list.select(22L);
        view.clickToolbarItem("consume");
        // 500 is below the 1000 charge, so nothing is taken.
        assertEquals("余额不足，请先充值", view.getNotifications().get(4));
        assertEquals(500, credit(22L, "availablecredit"));

        list.select(20L);
        // Deleting user 20 also removes its consume and recharge records, while user 21's two
        // recharge records stay.
        view.clickToolbarItem("deletebtn");
        assertNull(BusinessDataServiceHelper.loadSingle(20L, "bos_comm_user"));
        assertEquals(0, records("bos_comm_consume", 2020L));
        assertEquals(0, records("bos_comm_recharge_record", 2020L));
        assertEquals(2, records("bos_comm_recharge_record", 2021L));
    }

    @Test
    void rechargeAndConsumeServices() {
        user(30L, 2030L, 60000, 40000);
        CommunityRechargeImpl recharge = new CommunityRechargeImpl();
        // An empty key list is refused.
        assertFalse(recharge.recharge(List.of(), "1", "1"));
        // Type 1 with size 3 sets the balance to 500000 and zeroes used.
        assertTrue(recharge.recharge(List.of(30L), "1", "3"));
        assertEquals(500000, credit(30L, "availablecredit"));
        assertEquals(0, credit(30L, "usedcredit"));
        // Type 2 with size 4 then adds 1000000 to the 500000.
        assertTrue(recharge.recharge(List.of(30L), "2", "4"));
        assertEquals(1500000, credit(30L, "availablecredit"));
        // Type 9 still returns true, yet only the type 1 and 2 recharges leave records.
        assertTrue(recharge.recharge(List.of(30L), "9", "1"));
        assertEquals(List.of("1", "2"), values("bos_comm_recharge_record", 2030L, "rechargetype"));

        CommunityConsumeServiceImpl consume = new CommunityConsumeServiceImpl();
        assertFalse(consume.consume(List.of(), 200, 1));
        // The size is the amount: 200 takes 1500000 to 1499800 and used to 200, and client type 2
        // is stored in clientype.
        assertTrue(consume.consume(List.of(30L), 200, 2));
        assertEquals(1499800, credit(30L, "availablecredit"));
        assertEquals(200, credit(30L, "usedcredit"));
        assertEquals(List.of("2"), values("bos_comm_consume", 2030L, "clientype"));
        user(31L, 2031L, 100, 0);
        // A balance of 100 cannot cover 200, so false is returned and the balance kept.
        assertFalse(consume.consume(List.of(31L), 200, 1));
        assertEquals(100, credit(31L, "availablecredit"));
    }
}
