/*
 * Loads every icon the plugin uses once, when the class is first touched, as constant fields. All
 * but one come from the plugin's own resources through IconLoader, and one is borrowed from the
 * platform's AllIcons. Names form base-and-variant sets, with the suffixes On, Hover and Light
 * marking alternative images of the same symbol. Fields marked private can only be read inside
 * this class.
 */
package com.sydetix.plugins.xquality.code;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons used by the plugin.
 *
 */
public final class Icons {
    /**
     * Paths begin with a slash, so they name files from the root of the resource tree rather than
     * relative to this package.
     */
    public final static Icon clean = IconLoader.getIcon("/icons/Clean.svg");
    public final static Icon showCode = IconLoader.getIcon("/icons/ShowCode.svg");
    private final static Icon showCodeHover = IconLoader.getIcon("/icons/ShowCodeHover.svg");
    public final static Icon showCodeOn = IconLoader.getIcon("/icons/ShowCodeOn.svg");
    /**
     * PNG and SVG files are mixed: context and its On variant are PNG, while the Hover variant is
     * SVG.
     */
    public final static Icon context = IconLoader.getIcon("/icons/Context.png");
    private final static Icon contextHover = IconLoader.getIcon("/icons/ContextHover.svg");
    public final static Icon contextOn = IconLoader.getIcon("/icons/ContextOn.png");
    public final static Icon send = IconLoader.getIcon("/icons/Send.svg");
    private final static Icon sendOn = IconLoader.getIcon("/icons/SendOn.svg");
    public final static Icon good = IconLoader.getIcon("/icons/good.svg");
    public final static Icon bad = IconLoader.getIcon("/icons/bad.svg");
    public final static Icon goodOn = IconLoader.getIcon("/icons/goodOn.svg");
    public final static Icon badOn = IconLoader.getIcon("/icons/badOn.svg");
    public final static Icon delete = IconLoader.getIcon("/icons/delete.svg");
    /**
     * The Light set pairs with good, bad, delete and stop; goodLight and badLight also have On
     * variants.
     */
    public final static Icon goodLight = IconLoader.getIcon("/icons/goodLight.svg");
    public final static Icon badLight = IconLoader.getIcon("/icons/badLight.svg");
    private final static Icon goodLightOn = IconLoader.getIcon("/icons/goodLightOn.svg");
    private final static Icon badLightOn = IconLoader.getIcon("/icons/badLightOn.svg");
    public final static Icon deleteLight = IconLoader.getIcon("/icons/deleteLight.svg");
    public final static Icon expand = IconLoader.getIcon("/icons/expand.svg");
    private final static Icon collapse = IconLoader.getIcon("/icons/collapse.svg");
    public final static Icon prompts = IconLoader.getIcon("/icons/prompts.svg");
    public final static Icon stop = IconLoader.getIcon("/icons/stop.svg");
    public final static Icon stopLight = IconLoader.getIcon("/icons/stopLight.svg");
    public final static Icon stopOn = IconLoader.getIcon("/icons/stopOn.svg");
    public final static Icon image = IconLoader.getIcon("/icons/image.svg");
    private final static Icon imageOn = IconLoader.getIcon("/icons/imageOn.svg");
    /**
     * The aiDetect pair load files whose names end in 2, not files named after the fields.
     */
    public final static Icon aiDetectOn = IconLoader.getIcon("/icons/AiDetectOn2.svg");
    public final static Icon aiDetect = IconLoader.getIcon("/icons/AiDetect2.svg");
    public final static Icon attachCode = IconLoader.getIcon("/icons/AttacheCode.svg");
    public final static Icon bright = IconLoader.getIcon("/icons/bright.png");
    public final static Icon copyAll = IconLoader.getIcon("/icons/copyAll.svg");
    /**
     * Taken from the platform's AllIcons set, so it shows the IDE's own hovered inline-edit icon
     * rather than a bundled file.
     */
    public final static Icon inlineEdit = AllIcons.General.Inline_edit_hovered;
    public final static Icon runOne = IconLoader.getIcon("/icons/runOne.svg");
    public final static Icon runAll = IconLoader.getIcon("/icons/runAll.svg");
    public final static Icon showDetail = IconLoader.getIcon("/icons/showDetail.svg");
    public final static Icon addFromCopy = IconLoader.getIcon("/icons/addFromCopy.svg");
    private final static Icon saveOne = IconLoader.getIcon("/icons/saveOne.svg");
    public final static Icon saveAll = IconLoader.getIcon("/icons/saveAll.svg");
    public final static Icon reset = IconLoader.getIcon("/icons/reset.svg");
    public final static Icon loadToCell = IconLoader.getIcon("/icons/loadToCell.svg");
    public final static Icon copy = IconLoader.getIcon("/icons/copy.svg");
    public final static Icon api = IconLoader.getIcon("/icons/api.svg");
    /**
     * These resource files use underscores, unlike the camel-case names of the other files.
     */
    public final static Icon unsavedFolder = IconLoader.getIcon("/icons/unsaved_folder.svg");
    public final static Icon unsavedApi = IconLoader.getIcon("/icons/unsaved_api.svg");

}
