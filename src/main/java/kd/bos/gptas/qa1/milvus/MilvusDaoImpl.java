/*
 * Base DAO over a Milvus server's REST API (v2) and an embedding service that turns text into a
 * vector. indexMethod names both the Milvus collection and the embedding model. Searches embed the
 * question, keep to the given repositories and fill each hit's id, repository id and score;
 * inserts embed chunks that have no vector yet and upsert id, repository id, vector and text.
 * The server addresses are read from CloudDeveloperProperty.
 */
package kd.bos.gptas.qa1.milvus;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.CloudDeveloperProperty;
import kd.bos.config.CloudDeveloperPropertyKey;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MilvusDaoImpl implements MilvusDao
{
	private final static Log logger = LogFactory.getLog(MilvusDaoImpl.class);
	/**
	 * Number of hits asked for by the overloads that take no limit.
	 */
	private static final int DEFAULT_LIMIT = 5;

	private final String indexMethod;
	/**
	 * Both addresses are read once, when the instance is built, so a DAO keeps the values it
	 * started with.
	 */
	private final String milvusUrl = CloudDeveloperProperty.get(CloudDeveloperPropertyKey.MILVUS_URL);
	private final String embeddingUrl = CloudDeveloperProperty.get(CloudDeveloperPropertyKey.EMBEDDING_URL);
	/**
	 * A single client is made per DAO and reused for every Milvus and embedding request it sends.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();

	public MilvusDaoImpl(String indexMethod)
	{
		this.indexMethod = indexMethod;
	}

	@Override
	public List<Chunk> search(List<Long> repoIdList, String question)
	{
		return search(repoIdList, question, DEFAULT_LIMIT);
	}

	@Override
	public List<Chunk> search(List<Long> repoIdList, String question, int limit)
	{
		// The question is embedded on its own, so element 0 is its vector.
		return searchIds(embed(List.of(question)).get(0), repoIdList, limit);
	}

	@Override
	public List<Chunk> searchByChunks(List<Long> repoIdList, List<Long> chunkIdList, String question, int limit)
	{
		// The id list is written into the filter by its toString: repos [1] and chunks [62] give
		// repositoryId in [1] and id in [62].
		return doSearch(embed(List.of(question)).get(0), repoFilter(repoIdList) + " and id in " + chunkIdList, limit);
	}

	@Override
	public List<Chunk> searchIds(List<Float> vectorOfFloat, List<Long> repoIdList)
	{
		return searchIds(vectorOfFloat, repoIdList, DEFAULT_LIMIT);
	}

	@Override
	public List<Chunk> searchIds(List<Float> vectorOfFloat, List<Long> repoIdList, int limit)
	{
		return doSearch(vectorOfFloat, repoFilter(repoIdList), limit);
	}

	private List<Chunk> doSearch(List<Float> vector, String filter, int limit)
	{
		JSONObject body = new JSONObject();
		body.put("collectionName", indexMethod);
		body.put("data", List.of(vector));
		body.put("annsField", "vector");
		body.put("filter", filter);
		body.put("limit", limit);
		// Only id and repositoryId are requested, so hits from here carry no chunk text.
		body.put("outputFields", List.of("id", "repositoryId"));
		List<Chunk> list = new ArrayList<>(16);
		for (Object o : milvus("search", body).getJSONArray("data"))
		{
			JSONObject hit = (JSONObject) o;
			Chunk chunk = toChunk(hit);
			// The reply's distance is kept unchanged as the score.
			chunk.setScores(hit.getFloatValue("distance"));
			list.add(chunk);
		}
		return list;
	}

	@Override
	public boolean insert(Chunk document)
	{
		// batchInsert catches every failure and records it as a fail message, so this returns
		// false instead of throwing.
		return batchInsert(List.of(document)).get(0).getFailMsg() == null;
	}

	@Override
	public List<Chunk> batchInsert(List<Chunk> bList)
	{
		try
		{
			List<Chunk> noVector = new ArrayList<>(16);
			List<String> texts = new ArrayList<>(16);
			for (Chunk chunk : bList)
			{
				// Chunks that already hold a vector are sent as they are; only the rest are
				// embedded, in list order.
				if (chunk.getVector() == null || chunk.getVector().isEmpty())
				{
					noVector.add(chunk);
					texts.add(chunk.getChunk());
				}
			}
			if (!noVector.isEmpty())
			{
				// One embedding call covers all missing vectors; embed returns them in input
				// order, so vectors.get(i) belongs to noVector.get(i).
				List<List<Float>> vectors = embed(texts);
				for (int i = 0; i < noVector.size(); i++)
				{
					noVector.get(i).setVector(vectors.get(i));
				}
			}
			JSONArray data = new JSONArray();
			for (Chunk chunk : bList)
			{
				JSONObject row = new JSONObject();
				row.put("id", chunk.getId());
				row.put("repositoryId", chunk.getRepositoryId());
				row.put("vector", chunk.getVector());
				row.put("chunk", chunk.getChunk());
				data.add(row);
			}
			JSONObject body = new JSONObject();
			body.put("collectionName", indexMethod);
			body.put("data", data);
			// The reply is not read further; milvus has already thrown if the server reported a
			// nonzero code.
			milvus("upsert", body);
		}
		catch (Exception e)
		{
			// A failure anywhere in the batch marks every chunk with the same message;
			// String.valueOf turns a null message into the text null, so insert still sees a
			// failure.
			logger.error(e);
			for (Chunk chunk : bList)
			{
				chunk.setFailMsg(String.valueOf(e.getMessage()));
			}
		}
		// 返回新的集合：插入线程在回调之后还会筛减传入的集合
		return new ArrayList<>(bList);
	}

	@Override
	public boolean batchInsertAsync(String taskId, List<Chunk> bList, Consumer<List<Chunk>> callBack)
	{
		// Each call builds a new insert thread bound to this DAO and the task id.
		return new MilvusInsertThread(this, taskId).addChunkListAndStartThread(bList, callBack);
	}

	@Override
	public void delByIdList(List<Long> idList)
	{
		JSONObject body = new JSONObject();
		body.put("collectionName", indexMethod);
		// For ids [61, 62] the filter reads id in [61, 62].
		body.put("filter", "id in " + idList);
		milvus("delete", body);
	}

	@Override
	public List<Chunk> query(List<Long> repoIdList, List<Long> idList, boolean loadChunk)
	{
		JSONObject body = new JSONObject();
		body.put("collectionName", indexMethod);
		body.put("filter", repoFilter(repoIdList) + " and id in " + idList);
		// The chunk text is requested only when loadChunk is set; otherwise each result's text
		// stays unset.
		body.put("outputFields", loadChunk ? List.of("id", "repositoryId", "chunk") : List.of("id", "repositoryId"));
		List<Chunk> list = new ArrayList<>(16);
		for (Object o : milvus("query", body).getJSONArray("data"))
		{
			Chunk chunk = toChunk((JSONObject) o);
			if (loadChunk)
			{
				chunk.setChunk(((JSONObject) o).getString("chunk"));
			}
			list.add(chunk);
		}
		return list;
	}

	/**
	 * 需要提交入库的chunk id，默认全部提交
	 */
	protected Set<Long> getSubmitIdSet(List<Chunk> bList)
	{
		// Sized to the list; repeated chunk ids collapse into one entry.
		Set<Long> set = new HashSet<>(bList.size());
		for (Chunk chunk : bList)
		{
			set.add(chunk.getId());
		}
		return set;
	}

	@Override
	public void close()
	{
	}

	private static String repoFilter(List<Long> repoIdList)
	{
		return "repositoryId in " + repoIdList;
	}

	private static Chunk toChunk(JSONObject row)
	{
		Chunk chunk = new Chunk();
		// getLongValue yields 0 for a field the row lacks, so a missing id or repositoryId reads
		// as 0, not null.
		chunk.setId(row.getLongValue("id"));
		chunk.setRepositoryId(row.getLongValue("repositoryId"));
		return chunk;
	}

	/**
	 * 调用向量化服务，按输入顺序返回每段文本的向量
	 */
	private List<List<Float>> embed(List<String> texts)
	{
		JSONObject body = new JSONObject();
		body.put("model", indexMethod);
		body.put("input", texts);
		List<List<Float>> vectors = new ArrayList<>(texts.size());
		// Vectors are collected in the order the reply's data array lists them.
		for (Object o : post(embeddingUrl, body).getJSONArray("data"))
		{
			vectors.add(((JSONObject) o).getJSONArray("embedding").toJavaList(Float.class));
		}
		return vectors;
	}

	private JSONObject milvus(String operation, JSONObject body)
	{
		// Each operation is posted to its own path, so delete goes to the milvus address plus
		// /v2/vectordb/entities/delete.
		JSONObject result = post(milvusUrl + "/v2/vectordb/entities/" + operation, body);
		// A reply can pass the status check in post yet report failure in its code; that is raised
		// here with the reply's message, while a missing code reads as 0 and passes.
		if (result.getIntValue("code") != 0)
		{
			throw new IllegalStateException("milvus " + operation + " failed: " + result.getString("message"));
		}
		return result;
	}

	private JSONObject post(String url, JSONObject body)
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8))
				.build();
		try
		{
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Only 200 is accepted; any other status, other 2xx codes included, becomes an
			// IllegalStateException.
			if (response.statusCode() != 200)
			{
				throw new IllegalStateException(url + " answered " + response.statusCode());
			}
			return JSON.parseObject(response.body());
		}
		catch (IOException e)
		{
			// Checked failures are rethrown unchecked with the cause kept, so callers deal with
			// one exception type.
			throw new IllegalStateException(url + " failed: " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// before rethrowing for code further up to see.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(url + " interrupted", e);
		}
	}
}
