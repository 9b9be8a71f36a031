/*
 * Keeps the state of one streamed question-answer request in a distributed cache. The request's
 * fields (task id, stop flag, external flag) live in a map loaded by the constructor and written
 * back only by save. setTaskId also stores a pointer from task to request, so getByTaskId can
 * rebuild the object. Model output is queued under keys scoped to the task. reservedLLMValue
 * strips reference markers from chunks and collects their ids, and saveRef persists those ids
 * together with any held-back text.
 */
package kd.bos.gptas.qa1;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

public class QACache{


    /**
     * One cache instance is shared by all requests, and every key built below is prefixed with the
     * account id.
     */
    private final static DistributeSessionlessCache cache= CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            null, new DistributeCacheHAPolicy(true, true));
    /**
     * Day stamp for the per-user counter keys, so each calendar day gets a new counter. The
     * formatter is immutable, so concurrent requests can share it.
     */
    private static final DateTimeFormatter dayFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.systemDefault());
    /**
     * Lifetime of the request map, renewed on every save.
     */
    private static final int CACHE_TIMEOUT = 3600; //秒
    private static final int REMAINCACHE_TIMEOUT = 3600*24; //秒

    private final Map<String,String> mapCache;

    public String getReqId() {
        return reqId;
    }

    private final String reqId;

    //完整的引用标记
    private static final String allMatch = "#{8}(\\d+?)#{8}";
    //结尾处不完整的引用标记
    private static final String partiMatch = "(#{8}\\d+#{1,8}$)|(#{8}\\d+$)|(#{1,8}$)";

    public QACache(String reqId) {
        this.reqId = reqId;
        // The whole map is read once here; later changes stay in memory until save is called.
        this.mapCache = cache.getAll(getReqRegionKey(reqId));
    }

    public static long incRemainQuestions(String uid){
        Date date=new Date();
        String dateS=dayFormatter.format(date.toInstant());
        String key="qaremain."+dateS+"."+uid;
        // The key combines the day stamp and uid. Each call returns the count after incrementing
        // and keeps the entry for 24 hours.
        return cache.inc(key,REMAINCACHE_TIMEOUT);
    }

    public static QACache getByTaskId(String taskId){
        // Returns null when no pointer exists for the task or the pointer has expired.
        String reqId=cache.get(getRegionKey(taskId));
        if (StringUtils.isNotBlank(reqId)){
            return new QACache(reqId);
        }
        return null;
    }

    public void release(){
        // External requests are kept rather than deleted: the map, the collected ids and the
        // held-back text are written to the cache instead.
        if (isExternal()){
            save();
            saveRef();
            return;
        }
        // The task id comes from the in-memory map, so the task-scoped keys can still be built
        // after the request map is removed.
        cache.remove(getRegionKey(getTaskId()));
        cache.remove(getReqRegionKey(reqId));

        cache.remove(getRegionKey(getTaskId())+".llmdata");
        cache.remove(getRegionKey(getTaskId())+".reserve");
        cache.remove(getRegionKey(getTaskId())+".llmreflist");
    }
    public QACache save(){
        cache.put(getReqRegionKey(reqId),mapCache,CACHE_TIMEOUT);
        return this;
    }

    public boolean isStop(){
        return mapCache.get("stop")!=null&&"true".equals(mapCache.get("stop"));
    }

    public QACache stop(){
        mapCache.put("stop","true");
        return this;
    }

    private static String getRegionKey(String taskId){
        return CacheKeyUtil.getAcctId()+".qacallback."+taskId;
    }

    private static String getReqRegionKey(String reqId){
        return CacheKeyUtil.getAcctId()+".qacallback.req."+reqId;
    }


    public String getTaskId() {
        return mapCache.get("taskid");
    }

    public QACache setTaskId(String taskId) {
        mapCache.put("taskid",taskId);
        // The task-to-request pointer is written at once, while the taskid entry in the map needs
        // a later save to persist.
        cache.put(getRegionKey(taskId),reqId);
        return this;
    }

    //大模型返回的数据
    public String popLLMData(){
        //取出第一条数据
        String key=getRegionKey(getTaskId())+".llmdata";
        // Reads index 0 and then removes it; together with pushLLMData appending at the end, the
        // list acts as a first-in, first-out queue. Returns null when the queue is empty.
        String s=cache.getListObject(key,0);
        if (s!=null){
            cache.removeListObject(key,0);
        }
        return s;
    }

    public void pushLLMData(String value){
        //追加数据
        String key=getRegionKey(getTaskId())+".llmdata";
        cache.addList(key,new String[]{value});
    }



    public String getReservedCharacters() {
        return reservedCharacters;
    }

    /**
     * Tail of the last chunk that might begin a reference marker, held back until the next chunk
     * arrives.
     */
    private String reservedCharacters="";

    /**
     * Ids collected from parsed markers, each followed by a comma.
     */
    private StringBuilder refIds=new StringBuilder();


    public void saveRef(){
        String[] list=toRefList();
        String key=getRegionKey(getTaskId())+".llmreflist";
        if (list!=null) {
            cache.addList(key,list);
            // The buffer is reset after the push, so a later saveRef does not append the same ids
            // again.
            refIds=new StringBuilder();
        }
        key=getRegionKey(getTaskId())+".reserve";
        if (reservedCharacters!=null) {
            // Held-back text is kept for 1000 seconds so a resumed call can restore it with
            // initReservedCharacters.
            cache.put(key, reservedCharacters, 1000, TimeUnit.SECONDS);
        }
    }

    private String[] toRefList() {
        String[] list;
        // Example: "12,34," loses its trailing comma and splits into ["12","34"]; an empty buffer
        // gives null.
        if (refIds.length()>0){
            String refIdsString=refIds.toString();
            if (refIdsString.endsWith(",")){
                refIdsString=refIdsString.substring(0,refIdsString.length()-1);
            }
            list = refIdsString.split(",");
        }else {
            return null;
        }
        return list;
    }

    //获取引用列表
    public String[] getRef(){
        String[] list=toRefList();
        //从cache中获取
        String key=getRegionKey(getTaskId())+".llmreflist";
        String[] redisList=cache.getList(key);
        //需要合并起来
        if (list==null||list.length==0){
            return redisList;
        }else if (redisList==null||redisList.length==0){
            return list;
        }

        // Ids already in the cache come first, followed by the ones collected in memory.
        String[] newList=new String[list.length+redisList.length];

        System.arraycopy(redisList,0,newList,0,redisList.length);

        System.arraycopy(list,0,newList,redisList.length,list.length);
        return newList;
    }

    public void initReservedCharacters(){
        String key=getRegionKey(getTaskId())+".reserve";
        reservedCharacters=cache.get(key);
    }

    public String reservedLLMValue(String llmValue,boolean isEnd){
        String newLLMValue=llmValue;
        // Held-back text is put in front of the new chunk and then cleared, so it is used exactly
        // once.
        if (reservedCharacters!=null&&!"".equals(reservedCharacters)){
            newLLMValue=reservedCharacters+llmValue;
            reservedCharacters="";
        }
        newLLMValue=doParseRefId(newLLMValue);
        // Example: "abc ####" with isEnd false holds back "####" and returns "abc ". The next
        // chunk "####7########" becomes "########7########", which records id 7 and returns "".
        if (!isEnd){
            Pattern pattern = Pattern.compile(partiMatch);
            Matcher matcher = pattern.matcher(newLLMValue);
            if (matcher.find()){
                reservedCharacters= matcher.group(0);
            }
            // replaceAll resets the matcher. Because the pattern is anchored at the end, only the
            // held-back tail is removed.
            return matcher.replaceAll("");
        }
        // On the last chunk, a partial marker stays in the returned text and is not held back.
        return newLLMValue;
    }

    private String doParseRefId(String llmValue) {
        Pattern pattern = Pattern.compile(allMatch);
        Matcher matcher = pattern.matcher(llmValue);
        while (matcher.find()){
            String group = matcher.group(1);
            // Ids are appended in the order their markers appear.
            this.refIds.append(group).append(",");
        }
        return matcher.replaceAll("");
    }


    public QACache setExternal(boolean external){
        if (external){
            mapCache.put("external","true");
        }else {
            mapCache.remove("external");
        }
        return this;
    }
    public boolean isExternal(){
        return mapCache.containsKey("external");
    }
}
