/*
 * Mutable holder for one text chunk and its embedding, plus the search score, failure message and
 * corpus details that callers fill in after a search or insert. Getters and setters pass fields
 * through unchanged.
 */
package kd.bos.gptas.qa1.milvus;

import java.util.Collections;
import java.util.List;

public class Chunk {
	/**
	 * Starts as an empty list, not null, so a chunk built without setVector reports size 0.
	 * setVector can still store null, which toString tolerates.
	 */
	private List<Float> vector  = Collections.emptyList();
    private long id;
    private long repositoryId;
    private String chunk;
    private String codeDesc;//用于java对应的kl客户化代码描述
    private Long KNLId;//用于java对应的kl语料id
    private Long KNLLength;//用于记录参考材料原始代码的长度
    private String groupNumber;//用于java对应的kl语料分组

	public String getGroupNumber() {
		return groupNumber;
	}
	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}
	public List<Float> getVector() {
		return vector;
	}
	public void setVector(List<Float> vector) {
		this.vector = vector;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public String getChunk() {
		return chunk;
	}
	public void setChunk(String chunk) {
		this.chunk = chunk;
	}
	@Override
	public String toString() {
		// Prints the id, repositoryId, the vector's length (0 when null) and the text, but not the
		// vector values; e.g. id 7, repo 3 and 768 floats give "7 3 vector size:768 chunk:...".
		return getId() + " " + getRepositoryId() + " vector size:"  + (vector==null?0:vector.size())
				+ " chunk:" + chunk ;
	}
    private float scores;//用于记录milvus的检索得分
	public float getScores() {
		return scores;
	}
	public void setScores(float scores) {
		this.scores = scores;
	}
	private String failMsg;//用于记录入库失败信息
	public String getFailMsg() {
		return failMsg;
	}
	public void setFailMsg(String failMsg) {
		this.failMsg = failMsg;
	}
    public void setCodeDesc(String codeDesc) {
        this.codeDesc = codeDesc;
    }
	public void setKNLId(Long knlId) {
        KNLId = knlId;
    }
    public void setKNLLength(Long knlLength) {
        KNLLength = knlLength;
    }
    public String getCodeDesc() {
        return codeDesc;
    }

    public Long getKNLId() {
        return KNLId;
    }

    public Long getKNLLength() {
        return KNLLength;
    }



}
