/*
 * Application-level component saved to X-API-Curl-Storage.xml that keeps saved curl requests as
 * CurlStringEntity records. Each record holds the command text plus uuid, url, comment, boot, md5
 * and create and update stamps. Writes flatten a CurlEntity into that form with setAllField. Reads
 * go back through toEntity, which re-parses the stored command with CurlUtils and then overlays
 * the separately stored fields. Every read path first calls getAllOrderly, which sorts the stored
 * list in place with the newest update first, so lookups return the most recently updated match.
 * Records are identified by uuid, and only updateCurlEntity asks the platform to save settings at
 * once.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.sydetix.plugins.xquality.data.CurlEntity;
import com.sydetix.plugins.xquality.data.CurlStringEntity;
import com.sydetix.plugins.xquality.services.CurlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import jdk.jfr.Description;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@State(
        name = "X-API-Curl",
        storages = {@Storage("X-API-Curl-Storage.xml")}
)

@Description("选择的配置数据")
public class XAPICurlStorage implements PersistentStateComponent<XAPICurlStorage>, Serializable {

    // The persisted list. getAllOrderly reorders it in place, so after any read its order follows
    // update time, not insertion.
    private List<CurlStringEntity> curlList = new ArrayList<>();

    public XAPICurlStorage() {
        initData(this);
    }

    public void initData(XAPICurlStorage storage) {
    }

    public static XAPICurlStorage getInstance() {
        return ApplicationManager.getApplication().getService(XAPICurlStorage.class);
    }

    // Copies the deserialized state's properties onto this instance; getState returns this same
    // object for saving.
    @Override
    public void loadState(@NotNull XAPICurlStorage state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    @Nullable
    @Override
    public XAPICurlStorage getState() {
        return this;
    }

    // Returns false for a null entity. Create and update stamps get the same second-resolution
    // string, which the newest-first sort compares. A missing uuid is generated by setAllField.
    public boolean addCurlEntity(CurlEntity curlEntity) {
        CurlStringEntity curlStringEntity = toStringEntity(curlEntity);
        if (null != curlStringEntity) {
            String currentDate = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            curlStringEntity.setCreateDate(currentDate);
            curlStringEntity.setUpdateDate(currentDate);
            return curlList.add(curlStringEntity);
        }
        return false;
    }

    // Null or empty input returns false. Only the first entity's url is checked: if search finds
    // any record whose command or comment contains it, a RuntimeException is thrown and nothing is
    // added. A null url matches nothing and passes. Every record added in one call shares one
    // timestamp.
    public boolean addCurlEntityList(List<CurlEntity> curlEntityList) {
        if (CollectionUtils.isEmpty(curlEntityList)) {
            return false;
        }
        if (null != curlEntityList.get(0) && this.search(curlEntityList.get(0).getUrl()).size() > 0) {
            throw new RuntimeException("该url已经存在相关用例, 请逐个保存");
        }
        String currentDate = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        for (CurlEntity curlEntity : curlEntityList) {
            // Fills each entity's md5 field with the CurlUtils.toCurlForDisplay result before
            // conversion, so the caller's entities are changed; checkExistWithMd5 later compares
            // against this value.
            String md5 = CurlUtils.toCurlForDisplay(curlEntity);
            curlEntity.setMd5(md5);
            CurlStringEntity curlStringEntity = toStringEntity(curlEntity);
            if (null != curlStringEntity) {
                curlStringEntity.setCreateDate(currentDate);
                curlStringEntity.setUpdateDate(currentDate);
                curlList.add(curlStringEntity);
            }
        }
        return true;
    }


    // Linear scan that re-parses every stored record on each call and returns the first match in
    // newest-first order. StringUtils.equals treats two nulls as equal, so a null argument matches
    // a record with no md5.
    public CurlEntity checkExistWithMd5(String md5) {
        for (CurlEntity nodeData : getAllCurlEntityList()) {
            if (StringUtils.equals(md5, nodeData.getMd5())) {
                return nodeData;
            }
        }
        return null;
    }

    // Same scan by uuid. Records whose command fails to parse are dropped by getAllCurlEntityList
    // and cannot be found here.
    public CurlEntity checkExistWithUuid(String uuid) {
        for (CurlEntity nodeData : getAllCurlEntityList()) {
            if (StringUtils.equals(uuid, nodeData.getUuid())) {
                return nodeData;
            }
        }
        return null;
    }

    // Overwrites the record with the same uuid through setAllField, keeps its create date and
    // moves its update date to now, then saves settings. An empty uuid, or no match, returns false
    // without saving.
    public boolean updateCurlEntity(CurlEntity curlEntity) {
        String key = curlEntity.getUuid();
        if (StringUtils.isEmpty(key)) {
            System.out.println("[XAPICurlStorage.updateCurlEntity]key is empty");
            return false;
        }
        boolean success = false;
        String currentDate = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        for (CurlStringEntity entity : curlList) {
            if (StringUtils.equals(key, entity.getUuid())) {
                success = true;
                setAllField(curlEntity, entity);
                entity.setUpdateDate(currentDate);
                break;
            }
        }
        // 保存
        if (success) {
            ApplicationManager.getApplication().saveSettings();
        }
        return success;
    }

    public boolean removeOne(String uuid) {
        // An empty argument, or one no entry has, returns false without touching the list.
        if (StringUtils.isEmpty(uuid)) {
            return false;
        }
        // Removes just the first record with this uuid; no settings save is requested.
        Iterator<CurlStringEntity> iterator = curlList.iterator();
        while (iterator.hasNext()) {
            if (StringUtils.equals(uuid, iterator.next().getUuid())) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    // Returns parsed entities in newest-first order. Records that CurlUtils cannot parse are
    // logged and left out.
    public List<CurlEntity> getAllCurlEntityList() {
        List<CurlEntity> lst = new ArrayList<>();
        if (curlList == null) {
            System.out.println("[XAPICurlStorage.getAllCurlEntityList]curlList is null");
            return lst;
        }
        List<CurlStringEntity> allList = this.getAllOrderly();
        for (CurlStringEntity curlStringEntity : allList) {
            CurlEntity curlEntity = toEntity(curlStringEntity);
            if (curlEntity == null) {
                System.out.println("[XAPICurlStorage.getAllCurlEntityList]curlEntity is null");
                continue;
            }
            lst.add(curlEntity);
        }

        return lst;
    }

    // Substring match on the stored command text or comment using StringUtils.contains. A null
    // keyword matches nothing, and an empty one matches every record whose command or comment is
    // non-null.
    public List<CurlEntity> search(String keyword) {
        List<CurlEntity> entities = new ArrayList<>();
        if (curlList == null) {
            System.out.println("[XAPICurlStorage.search]curlList is null");
            return entities;
        }
        List<CurlStringEntity> allList = this.getAllOrderly();
        for (CurlStringEntity curlStringEntity : allList) {
            if (curlStringEntity == null) {
                System.out.println("[XAPICurlStorage.search]curlStringEntity is null");
                continue;
            }
            if (StringUtils.contains(curlStringEntity.getCurlCommandStr(), keyword) ||
                    StringUtils.contains(curlStringEntity.getComment(), keyword)) {
                CurlEntity curlEntity = toEntity(curlStringEntity);
                entities.add(curlEntity);
            }
        }
        return entities;
    }

    // Parsing the command supplies the request fields. Comment, uuid, boot, md5 and url are then
    // taken from the record, overriding whatever parsing produced. Returns null when parseCurl
    // does.
    public CurlEntity toEntity(CurlStringEntity curlStringEntity) {
        if (curlStringEntity == null) {
            System.out.println("[XAPICurlStorage.toEntity]curlStringEntity is null");
            return null;
        }
        CurlEntity curlEntity = CurlUtils.parseCurl(curlStringEntity.getCurlCommandStr());
        if (null != curlEntity) {
            curlEntity.setComment(curlStringEntity.getComment());
            curlEntity.setUuid(curlStringEntity.getUuid());
            curlEntity.setBoot(curlStringEntity.getBoot());
            curlEntity.setMd5(curlStringEntity.getMd5());
            curlEntity.setUrl(curlStringEntity.getUrl());
        }
        return curlEntity;
    }

    public CurlStringEntity toStringEntity(CurlEntity curlEntity) {
        if (curlEntity == null) {
            System.out.println("[XAPICurlStorage.toStringEntity]curlEntity is null");
            return null;
        }
        CurlStringEntity curlStringEntity = new CurlStringEntity();
        setAllField(curlEntity, curlStringEntity);
        return curlStringEntity;
    }

    // Leaves the date fields alone, so callers set them. The url prefers a non-empty uri. The uuid
    // is kept, or else freshly randomized without being written back to the entity. The command
    // text is kept when present, or else rendered by CurlUtils.toCurlString with false.
    public void setAllField(CurlEntity curlEntity, CurlStringEntity curlStringEntity) {
        curlStringEntity.setBoot(curlEntity.getBoot());
        curlStringEntity.setMd5(curlEntity.getMd5());
        curlStringEntity.setComment(curlEntity.getComment());
        curlStringEntity.setMethod(curlEntity.getMethod());
        String curlCommandStr;
        if (StringUtils.isNotEmpty(curlEntity.getUri())) {
            curlStringEntity.setUrl(curlEntity.getUri());
        } else {
            curlStringEntity.setUrl(curlEntity.getUrl());
        }
        if (StringUtils.isNotEmpty(curlEntity.getUuid())) {
            curlStringEntity.setUuid(curlEntity.getUuid());
        } else {
            System.out.println("[XAPICurlStorage.setAllField]uuid is empty, new generated");
            curlStringEntity.setUuid(UUID.randomUUID().toString());
        }
        if (StringUtils.isNotEmpty(curlEntity.getCurlCommandStr())) {
            curlCommandStr = curlEntity.getCurlCommandStr();
        } else {
            curlCommandStr = CurlUtils.toCurlString(curlEntity, false);
        }
        curlStringEntity.setCurlCommandStr(curlCommandStr);
    }

    // Sorts by updateDate descending with nulls last. The stamps are fixed-width yyyy-MM-dd
    // HH:mm:ss strings with the largest unit first, so plain string comparison matches time order.
    // Records stamped in the same second compare equal and keep their relative order, because
    // List.sort is stable.
    public List<CurlStringEntity> getAllOrderly() {
        if (curlList != null) {
            curlList.sort(new Comparator<CurlStringEntity>() {
                @Override
                public int compare(CurlStringEntity o1, CurlStringEntity o2) {
                    if (o1.getUpdateDate() == null && o2.getUpdateDate() == null) {
                        return 0;
                    }
                    if (o1.getUpdateDate() == null) {
                        return 1;
                    }
                    if (o2.getUpdateDate() == null) {
                        return -1;
                    }
                    //updateDate 降序
                    return o2.getUpdateDate().compareTo(o1.getUpdateDate());
                }
            });
        }
        return curlList;
    }

}
