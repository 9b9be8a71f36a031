/*
 * Example start: does the host platform's part and no more. It sets the request context, starts
 * the Milvus/embedding stand-in on the configured port, seeds rows, a session and the
 * "cloudDeveloper" app cache entry, then runs each job through the project's own classes and
 * prints one line per result.
 */
package standin;

import java.net.URI;
import java.util.List;
import java.util.Map;

import kd.bos.config.CloudDeveloperProperty;
import kd.bos.config.CloudDeveloperPropertyKey;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.developer.openapi.CloudDeveloperService;
import kd.bos.developer.plugin.SelectcollRechargePlugin;
import kd.bos.developer.service.Impl.CommunityConsumeServiceImpl;
import kd.bos.developer.service.Impl.CommunityRechargeImpl;
import kd.bos.developer.utils.GenNumberUtil;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.gptas.qa1.PromptTemplateEnum;
import kd.bos.gptas.qa1.QACache;
import kd.bos.gptas.qa1.QASessionCache;
import kd.bos.gptas.qa1.milvus.Chunk;
import kd.bos.gptas.qa1.milvus.MilvusDao;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAOFactory;

public class Example {
    public static void main(String[] args) throws Exception {
        RequestContext.get().setAccountId("example");
        RequestContext.get().setCurrUserId(1L);
        MilvusServer milvus = new MilvusServer().start(URI.create(CloudDeveloperProperty.get(CloudDeveloperPropertyKey.MILVUS_URL)).getPort());

        // developer community
        save("bos_comm_user", Map.of("id", 1L, "uid", 1001L, "name", "alice", "nickname", "ali", "company", "acme", "availablecredit", 5000, "usedcredit", 0));
        save("bos_comm_user", Map.of("id", 2L, "uid", 1002L, "name", "bob", "nickname", "bo", "company", "acme", "availablecredit", 0, "usedcredit", 0));
        SessionDAOFactory.getSessionDAO("session-1").setAttribute("developer_uid", "1001");
        AppCache.get("cloudDeveloper").put("code-1", "session-1");
        CloudDeveloperService api = new CloudDeveloperService();
        var login = api.pollingLogin("code-1");
        System.out.println("pollingLogin: " + login.getErrorCode() + " " + login.getData().getCommunityUser() + " session " + login.getData().getSessionId());
        System.out.println("pollingLogin again: " + api.pollingLogin("code-1").getErrorCode());
        System.out.println("pollingLogin unknown: " + api.pollingLogin("code-x").getErrorCode());
        var qa = api.qaPolling("如何新建单据?", null, null, 1, null, null, 0);
        System.out.println("qaPolling: " + qa.getErrorCode() + " " + qa.getMessage());

        BillList list = new BillList("billlistap");
        IFormView listView = new IFormView(new SelectcollRechargePlugin(), new FormShowParameter(), null, list);
        listView.clickToolbarItem("selecttrchargebtn");
        System.out.println("recharge, nothing selected: " + listView.getNotifications());
        list.select(1L, 2L);
        listView.clickToolbarItem("selecttrchargebtn");
        IFormView dialog = listView.getChildView();
        dialog.getModel().setValue("rechargetype", "2");
        dialog.getModel().setValue("rechargesize", "1");
        dialog.clickButton("btnok");
        System.out.println("recharge APPEND 100000: " + listView.getNotifications() + " " + credit(1L) + " " + credit(2L));
        listView.clickToolbarItem("consume");
        System.out.println("consume: " + listView.getNotifications() + " " + credit(1L));
        list.select(2L);
        listView.clickToolbarItem("deletebtn");
        System.out.println("delete bob: " + BusinessDataServiceHelper.loadSingle(2L, "bos_comm_user"));

        System.out.println("recharge service COVER 200000: " + new CommunityRechargeImpl().recharge(List.of(1L), "1", "2") + " " + credit(1L));
        System.out.println("consume service 300: " + new CommunityConsumeServiceImpl().consume(List.of(1L), 300, 1) + " " + credit(1L));

        // question answering caches and settings
        QACache qaCache = new QACache("req-1").setTaskId("task-1").stop().save();
        System.out.println("QACache by task: stop " + QACache.getByTaskId("task-1").isStop() + ", remaining questions " + QACache.incRemainQuestions("1001") + " then " + QACache.incRemainQuestions("1001"));
        qaCache.release();
        System.out.println("QACache released: " + QACache.getByTaskId("task-1"));
        QASessionCache session = new QASessionCache("chat-1");
        session.putHistoryMessageInput("如何新建单据?", "alice").putHistoryMessageAssistant("打开", false).putHistoryMessageAssistant("列表", true);
        System.out.println("QASessionCache history: " + session.getHistoryMessage().get(0).getAssistant());
        System.out.println("PromptTemplateEnum.fromType(2): " + PromptTemplateEnum.fromType(2).getPath());
        System.out.println("knowledge_url: " + CloudDeveloperProperty.get(CloudDeveloperPropertyKey.KNOWLEDGE_URL));
        System.out.println("GenNumberUtil: " + GenNumberUtil.generateNumber("alice"));

        // vector store
        save("knl_corpus", Map.of("id", 501L, "status", "B", "codedes", "java", "inputcontent_tag", "public class A {}",
                "group", row("bos_group", Map.of("number", "G01")),
                "segmententity", List.of(row("knl_segment", Map.of("id", 11L, "segment_tag", "新建单据的方法")), row("knl_segment", Map.of("id", 12L, "segment_tag", "删除用户的步骤")))));
        MilvusDao km = MilvusDao.createByKM("km_index");
        List<Chunk> inserted = km.batchInsert(List.of(chunk(11L, "新建单据的方法"), chunk(12L, "删除用户的步骤")));
        System.out.println("KM batchInsert failures: " + inserted.stream().filter(c -> c.getFailMsg() != null).count());
        System.out.println("KM search: " + km.search(List.of(7L), "如何新建单据").get(0));
        System.out.println("KM searchByChunks: " + km.searchByChunks(List.of(7L), List.of(12L), "新建单据", 5));
        System.out.println("KM query: " + km.query(List.of(7L), List.of(11L), true));
        km.delByIdList(List.of(12L));
        System.out.println("KM after delByIdList: " + km.query(List.of(7L), List.of(11L, 12L), false).size() + " chunk(s)");
        save("gai_repo_info", Map.of("id", 9L, "index_method", "gai_index"));
        save("gai_text_chunk", Map.of("id", 21L, "content_tag", "充值额度的说明"));
        MilvusDao gai = MilvusDao.createByGaiRepo(9L);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        gai.batchInsertAsync("task-2", List.of(chunk(21L, "充值额度的说明")), result -> {
            System.out.println("GaiRepo batchInsertAsync callback: " + result.size() + " chunk(s)");
            done.countDown();
        });
        done.await();
        System.out.println("GaiRepo search: " + gai.search(List.of(7L), "充值额度").get(0));
        milvus.stop();
        System.exit(0);
    }

    private static DynamicObject row(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        return row;
    }

    private static void save(String entity, Map<String, Object> values) {
        SaveServiceHelper.save(new DynamicObject[]{row(entity, values)});
    }

    private static String credit(Long pk) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(pk, "bos_comm_user");
        return user.getString("name") + " available " + user.get("availablecredit") + " used " + user.get("usedcredit");
    }

    private static Chunk chunk(long id, String text) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setRepositoryId(7L);
        chunk.setChunk(text);
        return chunk;
    }
}
