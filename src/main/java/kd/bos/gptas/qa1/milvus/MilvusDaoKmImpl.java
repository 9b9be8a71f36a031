/*
 * KM-backed DAO in which the inherited searches and query return chunks by id. fillChunkText then
 * copies in the text, group number, code description, corpus id and input length from knl_corpus,
 * matched through segmententity.id. getSubmitIdSet tells the insert worker which chunk ids belong
 * to corpus records with status B.
 */
package kd.bos.gptas.qa1.milvus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * milvusdaoimpl的派生类： 从KM Milvus 中检索与存储
 */
class MilvusDaoKmImpl extends MilvusDaoImpl
{
	public MilvusDaoKmImpl(String indexMethod)
	{
		super(indexMethod);
	}

	@Override
	public List<Chunk> searchIds(List<Float> vector, List<Long> repoIdList, int limit)
	{
		List<Chunk> list = super.searchIds(vector, repoIdList, limit);
		fillChunkText(list);
		return list;
	}

	@Override
	public List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String question, int limit)
	{
		List<Chunk> list = super.searchByChunks(repoIdList, chunkIdList, question, limit);
		fillChunkText(list);
		return list;
	
	}

	

	@Override
	public List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean loadChunk)
	{
		List<Chunk> list = super.query(repoIdList, idList, loadChunk);
		// Text and corpus fields are loaded only on request, which saves the knl_corpus query when
		// callers need ids alone.
		if(loadChunk)
		{
			fillChunkText(list);
		}
		return list;
}

	

	static void fillChunkText(List<Chunk> list)
	{
		Long[] ids = new Long[list.size()];
		int i=0;
		Map<Long, Chunk> map = new HashMap<>(16);
		for (Chunk chunk : list)
		{
			ids[i++] = chunk.getId();
			map.put(chunk.getId(), chunk);
		}

		QFilter qFilter = new QFilter("segmententity.id", "in", ids);
		// len(inputcontent_tag) is aliased inputcontentlength so it can be read back by that name
		// below. The chunk id is the segment entity id, while the row's own id becomes KNLId.
		DataSet  ds = QueryServiceHelper.queryDataSet("knl_corpus", "knl_corpus", "segmententity.id,segmententity.segment_tag,group.number,codedes,id,len(inputcontent_tag) inputcontentlength", 
		new QFilter[] { qFilter },"id");

		try(ds)
		{
			for(Row row : ds)
			{
				Long id = row.getLong("segmententity.id");
				Chunk chunk = map.get(id);
				if(chunk!=null)
				{
					chunk.setChunk(row.getString("segmententity.segment_tag"));
					chunk.setGroupNumber(row.getString("group.number"));
					chunk.setCodeDesc(row.getString("codedes"));
					chunk.setKNLId(row.getLong("id"));
					chunk.setKNLLength(row.getLong("inputcontentlength"));
				}
			}
		}
	}


	
	@Override
	protected Set<Long> getSubmitIdSet(List<Chunk> bList)
	{
		Long[] ids = new Long[bList.size()];
		int i=0;
		for (Chunk chunk : bList)
		{
			ids[i++] = chunk.getId();
		}

		// Both filters apply together, so an id is returned only if its corpus row also has status
		// B; e.g. ids 1, 2 and 3 with only 2 at B give {2}.
		QFilter qFilter = new QFilter("segmententity.id", "in", ids);
		QFilter qFilter2 = new QFilter("status", "=","B");


		Set<Long> set = new HashSet<>(bList.size());

		DataSet  ds = QueryServiceHelper.queryDataSet("knl_corpus", "knl_corpus", "segmententity.id", new QFilter[] { qFilter,qFilter2 },"id");

		try(ds)
		{
			for(Row row : ds)
			{
				set.add(row.getLong("segmententity.id"));
			}
		} 
		 
		return set;
	}


}
