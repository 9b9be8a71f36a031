/*
 * Contract for storing and searching embedded chunks per repository: search by question text or by
 * a ready vector, insert one, many or queued batches, delete by id and load by id. The static
 * factories pick the implementation. create and createByKM both return the KM-backed one, while
 * createByGaiRepo first reads the repository's index method. Instances are AutoCloseable, so close
 * them when done.
 */
package kd.bos.gptas.qa1.milvus;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface MilvusDao extends AutoCloseable
{
	//query
	List<Chunk> search(List<Long> repoIdList, String question);
	List<Chunk> search(List<Long> repoIdList, String question, int limit);
	List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String question, int limit);
	List<Chunk> searchIds(List<Float> vectorOfFloat, List<Long> repoIdList);
	List<Chunk> searchIds(List<Float> vectorOfFloat, List<Long> repoIdList, int limit);

	//insert
	boolean insert(Chunk document);
	List<Chunk> batchInsert(List<Chunk> bList);

	boolean batchInsertAsync(String taskId, List<Chunk> bList, Consumer<List<Chunk>> callBack);

	//del
	void delByIdList(List<Long> idList);
	List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean loadChunk);

	static MilvusDao create(String indexMethod)
	{
		return new MilvusDaoKmImpl(indexMethod);
	}

	static MilvusDao createByKM(String indexMethod)
	{
		return new MilvusDaoKmImpl(indexMethod);
	}

	/**
	 * Loads the gai_repo_info record for repoId and passes its index_method string as-is to the
	 * repository-backed implementation.
	 */
	static MilvusDao createByGaiRepo(long repoId)
	{
		DynamicObjectType repoType = EntityMetadataCache.getDataEntityType("gai_repo_info");
		DynamicObject repo = BusinessDataReader.loadSingle(repoId, repoType);
		String indexMethod = repo.getString("index_method");
		return new MilvusDaoGaIRepoImpl(indexMethod);

	}

	 
}
