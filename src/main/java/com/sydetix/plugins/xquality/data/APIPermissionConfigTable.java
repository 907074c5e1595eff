package com.sydetix.plugins.xquality.data;

import com.intellij.psi.PsiMethod;
import com.intellij.ui.table.JBTable;
import com.sydetix.plugins.xquality.code.PsiUtil2;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * The API endpoints a scan found, one row each, as the list to configure permissions for.
 */
public class APIPermissionConfigTable {
    private static final String[] COLUMNS = {"序号", "请求方式", "接口路径", "类", "方法", "说明"};
    private final JBTable table;

    /**
     * hGap and vGap are the space between cells.
     */
    public APIPermissionConfigTable(ReferenceResult result, int hGap, int vGap) {
        DefaultTableModel model = new DefaultTableModel(COLUMNS, 0);
        for (PsiMethod m : result.getApiReferences()) {
            String description = Arrays.stream(m.getAnnotations()).map(PsiUtil2::getApiOperationDescription)
                    .filter(StringUtils::isNotBlank).collect(Collectors.joining(","));
            model.addRow(new Object[]{model.getRowCount() + 1, PsiUtil2.getHttpMethodOf(m), PsiUtil2.getFullMappingPath(m),
                    m.getContainingClass().getQualifiedName(), m.getName(), description});
        }
        table = new JBTable(model);
        table.setIntercellSpacing(new Dimension(hGap, vGap));
        table.setRowHeight(table.getRowHeight() + vGap);
    }

    public JBTable getTable() {
        return table;
    }
}
