package com.sydetix.plugins.xquality.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Data of an API tree node: a folder carries only its name, a request its curl entity and the
 * method it was made for.
 */
@Getter
@Setter
public class APINodeData extends NodeData {
    private CurlEntity curlEntity;
    /** The method the request was generated from (class and signature). */
    private APINodeData methodInfo;
    private String classQualifiedName;
    private String methodText;

    public APINodeData() {
        this("");
    }

    public APINodeData(String name) {
        super(name);
    }

    /**
     * A null name takes the entity's comment (its case name).
     */
    public APINodeData(CurlEntity curlEntity, String name) {
        super(name == null && curlEntity != null ? curlEntity.getComment() : name);
        this.curlEntity = curlEntity;
    }

    /**
     * A new, unsaved GET request with no url yet.
     */
    public static APINodeData createDefault() {
        CurlEntity entity = new CurlEntity();
        entity.setMethod("GET");
        entity.setUrl("");
        APINodeData data = new APINodeData(entity, "新API");
        data.setSaveStatus(2);
        return data;
    }
}
