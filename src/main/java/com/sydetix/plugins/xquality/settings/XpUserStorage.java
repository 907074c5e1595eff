/*
 * Keeps the logged-in user's data as an application-level IntelliJ persistent component that the
 * platform serializes to an XML file in the config options directory. The platform calls getState
 * to write the component and loadState to restore it, while saveXpUser and clearXpUser change the
 * single xpUser field and then ask the application to save settings. getXpUserFromDisk reads that
 * XML file directly through parseXpUserEntity, and falls back to the in-memory field when the file
 * is absent.
 */
package com.sydetix.plugins.xquality.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Property;
import com.sydetix.plugins.xquality.data.XpUserEntity;

import java.io.File;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jdk.jfr.Description;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 类描述：持久化，登录用户
 *
 */
@Description("用户登录数据")
@State(name = "X-User",
        storages = {
                @Storage("X-User-Storage.xml")
        })
@Data
public class XpUserStorage implements PersistentStateComponent<XpUserStorage>, Serializable {


    // The only state this component persists; it is null after clearXpUser and before any user is
    // saved or loaded.
    @Property
    private XpUserEntity xpUser;

    // Returns the service instance registered with the application, so every caller shares the
    // same xpUser field.
    public static XpUserStorage getInstance() {
        return ApplicationManager.getApplication().getService(XpUserStorage.class);
    }

    /**
     * 实现了PersistentStateComponent 后要实现的方法
     * 这样就不用自己写保存/读取xml的逻辑了
     */
    @Override
    public void loadState(@NotNull XpUserStorage state) {
        // Copies the deserialized bean's properties into this registered instance, so references
        // obtained earlier through getInstance see the loaded user.
        XmlSerializerUtil.copyBean(state, this);
    }

    @Nullable
    @Override
    public XpUserStorage getState() {
        // Returning this lets the platform serialize the component itself, so xpUser is written as
        // a property of it.
        return this;
    }

    /**
     * 保存用户信息 xpUserEntity
     */
    public void saveXpUser(XpUserEntity xpUserEntity) {
        // A null argument is ignored and keeps the current user; clearing has to go through
        // clearXpUser.
        if (null != xpUserEntity) {
            this.xpUser = xpUserEntity;
            ApplicationManager.getApplication().saveSettings();
        }
    }

    /**
     * 删除用户信息
     */
    public void clearXpUser() {
        this.xpUser = null;
        ApplicationManager.getApplication().saveSettings();
    }

    /**
     * 从本地读取用户缓存
     */
    public XpUserEntity getXpUserFromDisk() {
        // Builds the same file name as the @Storage annotation, under the options folder of the
        // IDE config path.
        File file = new File(PathManager.getConfigPath() + File.separator + "options", "X-User-Storage.xml");
        // With no file yet written, the value held in memory is returned, which may be null.
        if (!file.exists()) {
            return this.xpUser;
        }

        return parseXpUserEntity(file);

    }


    // Never returns null; a parse failure still yields an entity, filled only with the options
    // handled before the failure.
    public static XpUserEntity parseXpUserEntity(File xml) {
        XpUserEntity xpUserEntity = new XpUserEntity();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止 DOCTYPE，防止外部实体注入
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(xml);
            // Matches option elements anywhere in the document, keyed by their name attribute;
            // names not listed below are skipped.
            NodeList nodeList = document.getElementsByTagName("option");
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                String name = element.getAttribute("name");
                String value = element.getAttribute("value");
                switch (name) {
                    case "name":
                        xpUserEntity.setName(value);
                        break;
                    case "enName":
                        xpUserEntity.setEnName(value);
                        break;
                    case "avatarUrl":
                        xpUserEntity.setAvatarUrl(value);
                        break;
                    case "avatarThumb":
                        xpUserEntity.setAvatarThumb(value);
                        break;
                    case "email":
                        xpUserEntity.setEmail(value);
                        break;
                    case "mobile":
                        xpUserEntity.setMobile(value);
                        break;
                    case "accessToken":
                        xpUserEntity.setAccessToken(value);
                        break;
                    case "obtainTokenTimestamp":
                        // A missing or non-numeric value makes the number parse throw, which ends
                        // the loop, so later options stay unset.
                        xpUserEntity.setObtainTokenTimestamp(Long.parseLong(value));
                        break;
                    case "expiresIn":
                        xpUserEntity.setExpiresIn(Integer.parseInt(value));
                        break;
                    case "refreshToken":
                        xpUserEntity.setRefreshToken(value);
                        break;
                    case "refreshTokenExpiresIn":
                        xpUserEntity.setRefreshTokenExpiresIn(Integer.parseInt(value));
                        break;
                    case "lastOprTime":
                        xpUserEntity.setLastOprTime(Long.parseLong(value));
                        break;
                    case "state":
                        xpUserEntity.setState(value);
                        break;
                    case "md5":
                        xpUserEntity.setMd5(value);
                        break;
                }
            }

        } catch (Exception ex) {
            // Errors are only printed, including the one raised for a file containing a DOCTYPE,
            // so callers cannot tell a failed read from a sparse file.
            ex.printStackTrace();
        }
        return xpUserEntity;
    }
}
