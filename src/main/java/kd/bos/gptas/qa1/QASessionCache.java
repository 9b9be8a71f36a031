/*
 * Stores chat session state in a distributed cache, keyed by account, user and session id. The
 * state is a conversation history list, one pending history entry, the list of referenced chunks
 * and the last referenced files. A turn may be written in one call or in pieces.
 * putHistoryMessageInput stores the question as the pending entry, and putHistoryMessageAssistant
 * appends answer text to it. The piece sent with isEnd true moves the merged entry into the
 * history list. A blank session id makes every method do nothing or return an empty result.
 */
package kd.bos.gptas.qa1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.gptas.qa1.model.RefFile;
import kd.bos.gptas.qa1.model.UserHistoryMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话缓存
 */
public class QASessionCache {
    private static final Logger logger= LoggerFactory.getLogger(QASessionCache.class);

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            null, new DistributeCacheHAPolicy(true, true));

    /**
     * One-hour lifetime, passed again on each write, so every write renews the entry it touches.
     */
    private static final int CACHE_TIMEOUT = 3600; //秒

    public static final String REFFILE=".reffile";
    public static final String HISTORY=".his";
    public static final String HISTORY_TEMP=".his_temp";
    public static final String LAST_REFFILE=".lastreffile";
    private final String chatSessionId;

    /**
     * 0 means that getKey uses the current request's user id.
     */
    private Long userId=0L;

    public QASessionCache(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setUserForTest(Long userId){
        //test
        this.userId=userId;
    }

    /**
     * A whole turn with both input and answer goes straight into the history list.
     */
    public QASessionCache putHistoryMessage(String input,String user,String assistant){
        UserHistoryMessage userHistoryMessage=new UserHistoryMessage();
        userHistoryMessage.setInput(input);
        userHistoryMessage.setUser(user);
        userHistoryMessage.setAssistant(assistant);
        putHistoryMessage(userHistoryMessage,true);
        return this;
    }

    /**
     * Only the question is stored, as the pending entry, and it replaces any earlier pending one.
     */
    public QASessionCache putHistoryMessageInput(String input,String user){
        UserHistoryMessage userHistoryMessage=new UserHistoryMessage();
        userHistoryMessage.setInput(input);
        userHistoryMessage.setUser(user);
        putHistoryMessage(userHistoryMessage,false);
        return this;
    }

    public QASessionCache putHistoryMessageAssistant(String assistant,boolean isEnd){
        UserHistoryMessage userHistoryMessage=new UserHistoryMessage();
        userHistoryMessage.setAssistant(assistant);
        putHistoryMessage(userHistoryMessage,isEnd);
        return this;
    }
    private void putHistoryMessage(UserHistoryMessage historyMessage,boolean isEnd){
        if (StringUtils.isBlank(this.chatSessionId)){
            return;
        }
        // When input is set, a message that also has an answer is appended to history and the
        // pending entry is dropped. A message with input but no answer becomes the new pending
        // entry.
        if (StringUtils.isNotBlank(historyMessage.getInput())){
            if (StringUtils.isNotBlank(historyMessage.getAssistant())){

                //需要合并到历史里面去
                String key=getKey()+HISTORY_TEMP;

                //移除
                cache.remove(key);
                String[] list=new String[]{SerializationUtils.toJsonString(historyMessage)};
                cache.addList(getKey()+HISTORY,list,CACHE_TIMEOUT);
            }else {
                String key=getKey()+HISTORY_TEMP;
                cache.put(key, SerializationUtils.toJsonString(historyMessage),CACHE_TIMEOUT);
            }
        }else {

            // A message without input continues the pending entry. If that entry has expired or
            // was never written, the text is logged and dropped.
            String key=getKey()+HISTORY_TEMP;
            String s=cache.get(key);
            if (StringUtils.isBlank(s)){
                logger.error("temp history lost {}",SerializationUtils.toJsonString(historyMessage));
                return;
            }
            UserHistoryMessage lastHistory= SerializationUtils.fromJsonString(s,UserHistoryMessage.class);
            // A null earlier answer counts as empty. For example, a pending "Hel" plus "lo" gives
            // "Hello".
            lastHistory.setAssistant((lastHistory.getAssistant()==null?"":lastHistory.getAssistant())+historyMessage.getAssistant());
            historyMessage=lastHistory;
            if (isEnd){
                cache.remove(key);
                String[] list=new String[]{SerializationUtils.toJsonString(historyMessage)};
                // History grows by one JSON entry per completed turn, in the order the turns
                // finished.
                cache.addList(getKey()+HISTORY,list,CACHE_TIMEOUT);
            }else {
                cache.put(key, SerializationUtils.toJsonString(historyMessage),CACHE_TIMEOUT);
            }

        }
    }

    public List<UserHistoryMessage> getHistoryMessage(){
        return getList(HISTORY,UserHistoryMessage.class);
    }


    /**
     * Each cached string is parsed as JSON into claz. A blank session or an absent or empty list
     * returns an immutable empty list.
     */
    private <T> List<T> getList(String subKey,Class<T> claz){
        if (StringUtils.isBlank(this.chatSessionId)){
            return Collections.emptyList();
        }
        String[] listCache=cache.getList(getKey()+subKey);
        logger.info("get {} list size {}",claz.getSimpleName(),listCache==null?"null":listCache.length);
        if (listCache!=null&&listCache.length>0){
            List<T> list=new ArrayList<>(listCache.length);
            for (String s:listCache){
                list.add(SerializationUtils.fromJsonString(s,claz));
            }
            return list;
        }
        return Collections.emptyList();
    }

    public List<RefFile> getLastRefFile(){
        return getList(LAST_REFFILE,RefFile.class);
    }

    /**
     * Returns null, not an empty array, when the session id is blank.
     */
    public String[] getChunkList() {//key.reffile的形式的list
        if (StringUtils.isBlank(this.chatSessionId)){
            return null;
        }
        String key = getKey() + REFFILE;
        String[] result=cache.getList(getKey()+REFFILE);
        logger.info("getChunkList key: {}, size {}",key,result==null?"null":result.length);
        return result;
    }

    public QASessionCache addChunkList(String[] chunkList){
        if (StringUtils.isBlank(this.chatSessionId)){
            return this;
        }
        if (chunkList==null||chunkList.length==0){
            return this;
        }
        String key = getKey() + REFFILE;
        logger.info("addChunkList key:{}, size {}",key,chunkList.length);
        // addList appends, so repeated calls add to the chunks already stored.
        cache.addList(key,chunkList,CACHE_TIMEOUT);
        return this;
    }

    public QASessionCache putLastRefFile(List<RefFile> refFileList){
        if (StringUtils.isBlank(this.chatSessionId)){
            return this;
        }
        String key=getKey()+LAST_REFFILE;
        if (refFileList!=null&&!refFileList.isEmpty()){
            String[] listCache=new String[refFileList.size()];
            int i=0;
            for (RefFile refFile:refFileList){
                listCache[i++]=SerializationUtils.toJsonString(refFile);
            }
            logger.info("putLastRefFile  key: {}  size {}",key,refFileList.size());
            // resetList replaces the whole list; a null or empty argument removes the list
            // instead.
            cache.resetList(key,listCache,CACHE_TIMEOUT);
        }else {
            logger.info(" remove lastRefFile size {}",key);
            cache.remove(key);
        }
        return this;
    }

    private String getKey(){
        // The key has the form account.qasessioncache.user.session, and the suffixes above are
        // added to it.
        return CacheKeyUtil.getAcctId()+".qasessioncache."+(userId==0?RequestContext.get().getCurrUserId():userId)+"."+chatSessionId;
    }

    /**
     * Removes the pending entry, the history and the chunk list; the last-referenced-file list is
     * left in place.
     */
    public void clear(){
        String key=getKey()+HISTORY_TEMP;

        //移除
        cache.remove(key);
        key=getKey()+HISTORY;
        cache.remove(key);
        key=getKey()+REFFILE;
        cache.remove(key);
    }
}
