/*
 * Checks the QA caches against the in-memory platform cache: QACache state found again by task id,
 * its queue of model output, reference markers and release, and QASessionCache history, chunk and
 * reference-file lists; the last test covers template lookup, a property default and generated
 * numbers.
 */
package kd.bos.gptas.qa1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.config.CloudDeveloperProperty;
import kd.bos.config.CloudDeveloperPropertyKey;
import kd.bos.developer.utils.GenNumberUtil;
import kd.bos.gptas.qa1.model.RefFile;

class QACachesTest {

    @Test
    void qaCacheKeepsStateByTaskParsesRefsAndReleases() {
        QACache cache = new QACache("req-t").setTaskId("task-t").stop();
        // The copy read by task id shows the stop only after save.
        assertFalse(QACache.getByTaskId("task-t").isStop());
        cache.save();
        assertTrue(QACache.getByTaskId("task-t").isStop());
        // Each call adds one, so the second result exceeds the first by one.
        assertEquals(QACache.incRemainQuestions("u-t") + 1, QACache.incRemainQuestions("u-t"));

        // Data pops in push order and gives null once drained.
        cache.pushLLMData("a");
        cache.pushLLMData("b");
        assertEquals("a", cache.popLLMData());
        assertEquals("b", cache.popLLMData());
        assertNull(cache.popLLMData());

        // Marker runs are dropped from the shown text; the 7 between them is kept and stored by
        // saveRef as the only ref.
        assertEquals("abc ", cache.reservedLLMValue("abc ####", false));
        assertEquals("", cache.reservedLLMValue("####7########", false));
        cache.saveRef();
        assertArrayEquals(new String[]{"7"}, QACache.getByTaskId("task-t").getRef());

        // After release nothing is found for the task id.
        cache.release();
        assertNull(QACache.getByTaskId("task-t"));
    }

    @Test
    void sessionCacheJoinsStreamedAnswersAndKeepsChunksAndRefFiles() {
        QASessionCache session = new QASessionCache("chat-t");
        session.setUserForTest(7L);
        // Streamed pieces join into one answer until the piece flagged true, so Hel and lo give
        // Hello.
        session.putHistoryMessageInput("q1", "alice").putHistoryMessageAssistant("Hel", false)
                .putHistoryMessageAssistant("lo", true).putHistoryMessage("q2", "alice", "done");
        assertEquals(List.of("q1:Hello", "q2:done"), session.getHistoryMessage().stream()
                .map(m -> m.getInput() + ":" + m.getAssistant()).toList());
        session.addChunkList(new String[]{"c1"}).addChunkList(new String[]{"c2"});
        assertArrayEquals(new String[]{"c1", "c2"}, session.getChunkList());
        RefFile refFile = new RefFile();
        refFile.setName("a.md");
        session.putLastRefFile(List.of(refFile));
        assertEquals("a.md", session.getLastRefFile().get(0).getName());

        // clear empties history and chunks but keeps the last reference files.
        session.clear();
        assertTrue(session.getHistoryMessage().isEmpty());
        assertNull(session.getChunkList());
        assertEquals(1, session.getLastRefFile().size());
        // An empty chat id still gives an empty history, not null.
        assertTrue(new QASessionCache("").getHistoryMessage().isEmpty());
    }

    @Test
    void settingsTemplatesAndNumbers() {
        assertEquals(PromptTemplateEnum.KingScript_CodeOptimize, PromptTemplateEnum.fromType(13));
        assertEquals(PromptTemplateEnum.QA, PromptTemplateEnum.fromType(null));
        assertTrue(CloudDeveloperProperty.get(CloudDeveloperPropertyKey.KNOWLEDGE_URL).startsWith("http://localhost"));
        assertTrue(GenNumberUtil.generateNumber("bob").matches("\\d{4}-\\d{2}-\\d{2}-bob-\\w{8}"));
        assertTrue(GenNumberUtil.generateNumber().matches("\\d{4}-\\d{2}-\\d{2}-\\w{8}"));
    }
}
