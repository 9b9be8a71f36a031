/*
 * Queues chunk batches in a distributed cache under a per-task key and lets one worker per task
 * drain them. Each add appends a serialized batch, and only the add that raises the task's counter
 * to 1 starts the worker; a worker that ends while batches still wait starts the next one. The
 * worker pops up to ten batches at a time and inserts only chunks still at status B. It passes the
 * results to the callback, then deletes any chunk that has since lost that status.
 */
package kd.bos.gptas.qa1.milvus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * milvus批量插入单例线程类，确保同时只允许一个业务对象插入，避免出现并发问题。
 */
class MilvusInsertThread{
	private final static Log logger = LogFactory.getLog(MilvusInsertThread.class);
	private static final DistributeSessionlessCache cache  ;

	static
	{
		cache   = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,new DistributeCacheHAPolicy(true,true));
	}
	
	private final MilvusDao milvusDao  ;
	private final String taskId;


	public MilvusInsertThread(MilvusDao milvusDao, String taskId)
	{
		this.milvusDao = milvusDao;
		this.taskId = taskId;
	}
	
	/**
	 * 加入待插入向量集合及启动插入线程。
	 * @param bList 待插入的chunk集合
	 * @param resultCallBack 每批插入后的回调函数
	 * @return 是否启动了新的插入线程
	 */
	public boolean addChunkListAndStartThread(List<Chunk> bList, Consumer<List<Chunk>> resultCallBack)
	{
		if(bList == null || bList.isEmpty())
		{
			return false;
		}
		
		//把chunk对象集合序列化，加入待处理集合队列
		String[] s = {SerializationUtils.toJsonString(bList)};

		cache .addList(getChunkListKey(),s,28800);

		//增值单例线程，第一次启动
		if(cache.inc(getSingleThreadKey(),180)==1L)
		{
			// Later callers only enqueue, because the running worker keeps popping until the queue
			// is empty. The task id in the name keeps the workers of different tasks apart.
			ThreadPools.executeOnce(getClass().getName() + '.' + taskId, () -> batchInsertRunner(resultCallBack));
			return true;
		}
		else
		{
			return false;
		}
	}
	
	//每次出队10个列表，并从存储中删除。
	private List<Chunk> popList10()
	{
		String key = getChunkListKey();
		int size = cache.getListLength(key) ;
		if(size <= 0 )
		{
			return Collections.emptyList();
		}
		
		size = Math.min(size, 10);
		
		String[] cacheDatas  = cache.getList(key,0,size);
		
		if(cacheDatas  == null || cacheDatas .length==0)
		{
			return Collections.emptyList();
		}

		// Entries are removed right after reading, so a failure while parsing or inserting drops
		// those batches instead of retrying them.
		cache.removeListObjects(key,0,size);

		List<Chunk> list = new ArrayList<>(16);
		for(String cacheData : cacheDatas)
		{
			list.addAll(SerializationUtils.fromJsonStringToList(cacheData,Chunk.class));
		}

		return list;
	}
	
	private void batchInsertRunner(Consumer<List<Chunk>> callBack)
	{
		try {
			List<Chunk> bList = popList10();
			long now = System.currentTimeMillis();
			while(!bList.isEmpty())
			{
				
				logger.info("start batch size: {}  ", bList.size());
				
				// The counter was set with a 180-second timeout. Refreshing it after 170 seconds
				// keeps the key alive, so no second worker starts while this one runs long.
				if(System.currentTimeMillis()-now>170000L)
				{
					//增加计数防超时
					cache.inc(getSingleThreadKey(),180);
					now = System.currentTimeMillis();
				}
				
				Set<Long> submitIdSet = ((MilvusDaoImpl)milvusDao).getSubmitIdSet(bList);
				
				bList.removeIf(o -> !submitIdSet.contains(o.getId()));
				if(!bList.isEmpty())
				{
					List<Chunk> resultList = milvusDao.batchInsert(bList);
					try
					{
						logger.info("finished size: {}  ", resultList.size());
						//回调
						callBack.accept(resultList);

						//再次检测，并删除中间表不是提交的数据
						Set<Long> submitIdSet1 = ((MilvusDaoImpl)milvusDao).getSubmitIdSet(bList);

						// Keeps only the chunks that are no longer at B; e.g. if 5 and 6 were
						// inserted and 6 has since left B, only 6 is deleted.
						bList.removeIf(o -> submitIdSet1.contains(o.getId()));

						List<Long> delIds = new ArrayList<>(16);
						for(Chunk chunk : bList)
						{
							delIds.add( chunk.getId());
						}
						if(!delIds.isEmpty())
						{
							milvusDao.delByIdList(delIds);
						}
					}
					catch(Exception e)
					{
						logger.error(e);
					}
				}

				bList = popList10();
			}
		}
		catch(Exception e)
		{
			logger.error(e);
		}
		finally {
			// Runs on every exit, including errors, so the next add can start a fresh worker.
			cache.remove(getSingleThreadKey());
			// A batch added after the last pop raised the counter past 1 and started no worker, so
			// one is started here for it.
			if(cache.getListLength(getChunkListKey()) > 0 && cache.inc(getSingleThreadKey(),180)==1L)
			{
				ThreadPools.executeOnce(getClass().getName() + '.' + taskId, () -> batchInsertRunner(callBack));
			}
		}
		 
	}
	
	private String getChunkListKey()
	{
		return CacheKeyUtil.getAcctId() + ".qa_chunklist." + taskId  ;
	}
	
	private static String getDelChunkListKey()
	{
		return CacheKeyUtil.getAcctId() + ".qa_delchunklist"  ;
	}
	
	private String getSingleThreadKey()
	{
		return getSingleThreadKey(taskId);
	}
	private static String getSingleThreadKey(String taskId)
	{
		return CacheKeyUtil.getAcctId() + ".qa_chunkthread." + taskId  ;
	}
	
	/**
	 * True while the counter key holds a value, that is from the first add until the worker
	 * finishes or the key times out.
	 */
	public static boolean isThreadRunning(String taskId)
	{
		String key = getSingleThreadKey(taskId)  ;		
		
		return  StringUtils.isNotBlank((CharSequence)cache.get(key)) ;
	}
	
}
