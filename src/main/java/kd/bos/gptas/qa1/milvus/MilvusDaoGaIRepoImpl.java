/*
 * Vector search against repositories that then fills each hit's text from gai_text_chunk by id;
 * all other operations are inherited.
 */
package kd.bos.gptas.qa1.milvus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MilvusDaoGaIRepoImpl extends MilvusDaoImpl
{
	public MilvusDaoGaIRepoImpl(String indexMethod)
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

	/**
	 * Builds an id array and an id-to-chunk map, reads content_tag for all ids in one query and
	 * sets it on the matching chunk. Chunks without a row keep their text, and with duplicate ids
	 * only the last one is filled.
	 */
	static void fillChunkText(List<Chunk> list)
	{
		Long[] ids = new Long[list.size()];
		int i=0;
		Map<Long, Chunk> map = new HashMap<>(16);
		for (Chunk chunk : list)
		{
			ids[i++] = chunk.getId();
			map.put( chunk.getId(), chunk);
		}

		QFilter qFilter = new QFilter("id", "in", ids);
		DataSet  ds = QueryServiceHelper.queryDataSet("gai_text_chunk", "gai_text_chunk", "id,content_tag", new QFilter[] { qFilter }, "id");
		try(ds)
		{
			for(Row row : ds)
			{
				Long id = row.getLong("id");
				Chunk chunk = map.get(id);
				if(chunk!=null)
				{
					chunk.setChunk(row.getString("content_tag"));
				}
			}
		}
		
	}
	

}
