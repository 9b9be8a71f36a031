/*
 * Runs both DAO kinds against a local MilvusServer whose address is put into the milvus_url and
 * embedding_url system properties before any DAO is built. The KM test seeds a corpus row, then
 * inserts, searches, queries and deletes; the second test inserts asynchronously through a gai
 * repository DAO and checks which KM chunks are submitted. Platform rows carry the texts and
 * metadata that hits report, so the expected chunk text comes from those rows, not from what was
 * inserted.
 */
package kd.bos.gptas.qa1.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.MilvusServer;

class MilvusDaoTest {
    private static MilvusServer server;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class; setting the URLs here matters because MilvusDaoImpl reads
        // its addresses when constructed.
        server = new MilvusServer().start(0);
        System.setProperty("milvus_url", "http://localhost:" + server.getPort());
        System.setProperty("embedding_url", "http://localhost:" + server.getPort() + "/v1/embeddings");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static DynamicObject row(String entity, Map<String, Object> values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(row::set);
        return row;
    }

    private static Chunk chunk(long id, long repo, String text) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setRepositoryId(repo);
        chunk.setChunk(text);
        return chunk;
    }

    @Test
    void kmDaoInsertsSearchesQueriesAndDeletes() {
        // Segment ids 61 and 62 match the chunk ids inserted below, and the group G1, corpus id
        // 601 and five-character input content are what the hits report.
        SaveServiceHelper.save(new DynamicObject[]{row("knl_corpus", Map.of("id", 601L, "status", "B", "codedes", "desc",
                "inputcontent_tag", "12345", "group", row("bos_group", Map.of("number", "G1")),
                "segmententity", List.of(row("seg", Map.of("id", 61L, "segment_tag", "新建单据")),
                        row("seg", Map.of("id", 62L, "segment_tag", "删除用户")))))});
        MilvusDao dao = MilvusDao.createByKM("km_test");
        assertTrue(dao.insert(chunk(61L, 1L, "新建单据的方法")));
        // Chunk 63 sits in repository 2, so the repository-1 searches never return it.
        List<Chunk> inserted = dao.batchInsert(List.of(chunk(62L, 1L, "删除用户的步骤"), chunk(63L, 2L, "新建单据的方法")));
        assertNull(inserted.get(0).getFailMsg());

        List<Chunk> hits = dao.search(List.of(1L), "如何新建单据");
        assertEquals(List.of(61L, 62L), hits.stream().map(Chunk::getId).toList());
        assertTrue(hits.get(0).getScores() > hits.get(1).getScores());
        // The hit text is the segment tag, not the inserted text 新建单据的方法.
        assertEquals("新建单据", hits.get(0).getChunk());
        assertEquals("G1", hits.get(0).getGroupNumber());
        assertEquals(601L, hits.get(0).getKNLId());
        assertEquals(5L, hits.get(0).getKNLLength());
        // Limited to chunk 62, only it returns, though 61 matches the question better.
        assertEquals(List.of(62L), dao.searchByChunks(List.of(1L), List.of(62L), "新建单据", 5).stream().map(Chunk::getId).toList());

        assertNull(dao.query(List.of(1L), List.of(61L), false).get(0).getChunk());
        assertEquals("新建单据", dao.query(List.of(1L), List.of(61L), true).get(0).getChunk());
        dao.delByIdList(List.of(61L));
        // After deleting 61, asking for both ids leaves only 62.
        assertEquals(List.of(62L), dao.query(List.of(1L), List.of(61L, 62L), false).stream().map(Chunk::getId).toList());
    }

    @Test
    void gaiRepoDaoInsertsAsyncAndFillsTextAndKmSubmitsOnlyStatusB() throws Exception {
        SaveServiceHelper.save(new DynamicObject[]{row("gai_repo_info", Map.of("id", 701L, "index_method", "gai_test"))});
        SaveServiceHelper.save(new DynamicObject[]{row("gai_text_chunk", Map.of("id", 71L, "content_tag", "充值额度"))});
        MilvusDao dao = MilvusDao.createByGaiRepo(701L);
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<List<Chunk>> result = new AtomicReference<>();
        // The callback may run later on another thread, so the latch waits for it, at most five
        // minutes.
        assertTrue(dao.batchInsertAsync("gai-task", List.of(chunk(71L, 3L, "充值额度的说明")), list -> {
            result.set(list);
            done.countDown();
        }));
        assertTrue(done.await(5, TimeUnit.MINUTES));
        assertNull(result.get().get(0).getFailMsg());
        // The hit text comes from chunk 71's content_tag row.
        assertEquals("充值额度", dao.search(List.of(3L), "充值").get(0).getChunk());

        SaveServiceHelper.save(new DynamicObject[]{row("knl_corpus", Map.of("id", 801L, "status", "A",
                "segmententity", List.of(row("seg", Map.of("id", 81L, "segment_tag", "草稿")))))});
        MilvusDao km = MilvusDao.createByKM("km_async");
        // Corpus 801 has status A, so its segment 81 is left out of the submit set, unlike the
        // base method, which adds every id.
        assertFalse(((MilvusDaoImpl) km).getSubmitIdSet(List.of(chunk(81L, 4L, "草稿"))).contains(81L));
    }
}
