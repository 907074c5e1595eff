/*
 * Maps Git commits and IDE changes to the Java classes and members they touched, using JGit for
 * commit diffs and the project's PSI for the code. For a commit, the repository is opened at the
 * root chosen by getRepositoryRoot. The commit's tree is diffed against its first parent's tree,
 * or against an empty tree, and each non-deleted Java path outside src/test/java is resolved to a
 * file in the working tree. Diff line numbers are then tested against the current document, so
 * they match members only when the file on disk has that commit's content.
 * getChangedMembersOfCommits merges the per-commit maps, while getChangedMembers uses the ranges
 * the IDE's VCS support records for a local Change.
 */
package com.sydetix.plugins.xquality.services;

import com.intellij.codeInsight.actions.VcsFacade;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.codeStyle.ChangedRangesInfo;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.vcs.log.CommitId;
import com.sydetix.plugins.xquality.code.PsiUtils;
import com.sydetix.plugins.xquality.log.NotificationLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.jetbrains.annotations.NotNull;

public class ChangedMemberFinder {

    private final static NotificationLogger logger = new NotificationLogger(ChangedMemberFinder.class);


    /**
     * Returns the first class of each added, modified, renamed or copied Java file in the commit,
     * skipping test sources and files with no PSI; each diff entry yields at most one class.
     */
    public static List<PsiClass> getChangedClasses(Project project, CommitId commitId) throws IOException {
        File file = getRepositoryRoot(project, commitId);
        Git git = Git.open(file);
        Repository repository = git.getRepository();

        ObjectId newCommitId = repository.resolve(commitId.getHash().asString());
        ObjectId oldCommitId = findParentCommit(repository, newCommitId);
        // The formatter writes no patch text here; it is used to scan tree differences and, in
        // getChangedMembersByClass, to build edit lists.
        DiffFormatter df = new DiffFormatter(NullOutputStream.INSTANCE);
        df.setRepository(repository);

        // The initial commit has no parent: all its files count as added.
        AbstractTreeIterator oldTreeIter = oldCommitId == null ? new EmptyTreeIterator() : buildTreeIterator(repository, oldCommitId);
        AbstractTreeIterator newTreeIter = buildTreeIterator(repository, newCommitId);

        final List<PsiClass> diffClazz = new ArrayList<>();

        // 遍历所有diff项并获取变更后的文件内容
        df.scan(oldTreeIter, newTreeIter).stream().iterator().forEachRemaining(diffEntry -> {
            // A deleted entry's new path is JGit's /dev/null placeholder, so it is dropped before
            // any path test.
            if (diffEntry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                return;
            }
            // This is a substring test, so a test source directory at any depth, in any module, is
            // excluded.
            if (diffEntry.getNewPath().contains("src/test/java")) {
                return;
            }

            if (diffEntry.getNewPath().endsWith(".java")) {
                // 获取新版本的文件内容
                PsiFile psiFile = PsiUtils.findPsiFileByPath(project, resolveFilePath(file, diffEntry.getNewPath()));
                if (psiFile == null) {
                    return;
                }
                // The search is depth-first, so only the first top-level class of the file is
                // reported; nested classes sit inside it.
                PsiClass pc = PsiTreeUtil.findChildOfType(psiFile,
                        PsiClass.class);

                // A file without a class (package-info.java) is skipped too.
                if (pc == null || diffEntry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                    return;
                }

                diffClazz.add(pc);

            }
        });

        df.close();
        git.close();
        return diffClazz ;
    }

    /**
     * 将GIT变更文件名修正为当前工程中可寻址的路径
     * @param file 仓库所在目录
     * @param newPath GIT变更文件名
     * @return 修正后的文件路径
     */
    private static String resolveFilePath(File file, String newPath) {
        // Tries the repository-relative path first. Only when no file exists there does it try
        // stripping a leading segment equal to the repository folder name. Example: root /work/app
        // and app/src/main/java/A.java give /work/app/app/src/main/java/A.java, and if that is
        // missing, /work/app/src/main/java/A.java.
        String targetFilePath = file.getPath() + "/" + newPath;

        if(!FileUtil.exists(targetFilePath)){

            // 工作区目录名与变更路径的首段相同时，去掉该段再试
            String repoDirName = file.getPath().substring(file.getPath().lastIndexOf("/") + 1);

            String firstSegment = newPath.substring(0, newPath.indexOf("/"));
            if (repoDirName.equals(firstSegment)) {
                targetFilePath = file.getPath()+ "/" + newPath.substring(newPath.indexOf("/")+1);
                if (!FileUtil.exists(targetFilePath)){
                    // 仍找不到时按源码目录拼接
                    if(!newPath.contains("/src/main/java/")){
                        targetFilePath = file.getPath() + "/src/main/java/" + newPath;
                    } else {
                        targetFilePath = file.getPath() + "/src/test/java/" + newPath;
                    }
                }
            }
        }

        // The last candidate built is returned even when no file exists at it; the caller's lookup
        // then decides what happens.
        return targetFilePath;
    }

    /**
     * Prefers the project base path when it holds a .git entry, otherwise the VCS root stored with
     * the commit. A null base path makes requireNonNull throw, which also falls back to the commit
     * root.
     */
    @NotNull
    private static File getRepositoryRoot(Project project, CommitId commitId) {
        File file;
        try {
            boolean basePathIsRepoRoot = new File(Objects.requireNonNull(project.getBasePath()) + "/.git").exists();
            if (basePathIsRepoRoot) {
                file = new File(Objects.requireNonNull(project.getBasePath()));
            } else {
                file = new File(commitId.getRoot().getPath());
            }
        } catch (Exception e) {
            file = new File(commitId.getRoot().getPath());
        }
        return file;
    }

    /**
     * 读取某个已经变更文件的内容，因为是BLOB，所以需要读取二进制，然后按UTF-8当字符串处理。
     */
    private static String readBlobContent(Repository repository, AbstractTreeIterator treeIter) throws IOException {
        // Loads the whole blob of the entry the iterator currently points at into memory; a null
        // iterator gives null.
        if (treeIter == null) {
            return null;
        }
        ObjectLoader loader = repository.open(treeIter.getEntryObjectId());
        return new String(loader.getBytes(), StandardCharsets.UTF_8); // Adjust charset according to your file encoding
    }

    /**
     * 构建指定提交对应的整个目录树的迭代器（不是diff出的树，而是整个目录树）
     */
    private static AbstractTreeIterator buildTreeIterator(Repository repository, AnyObjectId commitId) throws IOException {
        // Positions a parser at the root tree of the commit; any failure is logged and null is
        // returned to the caller.
        try {
            RevWalk revWalk = new RevWalk(repository);
            RevTree tree = revWalk.parseTree(commitId);
            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            try (ObjectReader reader = repository.newObjectReader()) {
                // reset reads the tree's raw entries while the reader is open, so closing the
                // reader right after leaves the parser usable.
                treeParser.reset(reader, tree.getId());
            }
            revWalk.dispose();
            return treeParser;
        }catch (Exception e){
            logger.warnThrowable("Exception",e);
            return null;
        }
    }

    /**
     * 获取当前提交的 第一个 父提交ID
     */
    private static ObjectId findParentCommit(Repository repository, ObjectId commitId) throws IOException {
        // The walk starts at the commit itself and follows first parents only, so the first
        // element yielded is that commit and the second is its first parent (of a merge too). A
        // commit with no ancestors yields one element and gives null.
        try (RevWalk revWalk = new RevWalk(repository)) {
            revWalk.setFirstParent(true);
            revWalk.markStart(revWalk.parseCommit(commitId));
            int index = 0;
            for (RevCommit commit : revWalk) {
                if (index == 1) { // Get the second commit, which is the parent
                    return commit.getId();
                }
                index++;
            }
            revWalk.dispose();
            return null; // No parent found
        }
    }

    /**
     * 获取 被修改的JAVA类和方法列表
     *
     * @param project 工程
     * @param commitId 提交的版本hash值
     * @return 被修改的类
     * @throws IOException 如果操作不是那么顺利
     */
    private static HashMap<PsiClass, List<PsiMember>> getChangedMembersByClass(Project project, CommitId commitId) throws IOException {


        // Marks the start of the timing printed to standard output just before the method returns.
        long start = System.currentTimeMillis();

        // Each key is a class with changes. An empty list marks a class added or renamed as a
        // whole; otherwise the list holds the methods and fields hit by an edit, possibly
        // repeated.
        final HashMap<PsiClass, List<PsiMember>> diffClazzAndMembersOfJava = new HashMap<>();

        /**
         * 1. 获取当前项目运行目录在真实场景的位置
         */

        File file = getRepositoryRoot(project, commitId);

        /**
         * 2. 基于JGIT 寻找当前版本
         */

        Git git = Git.open(file);

        Repository repository = git.getRepository();

        ObjectId newCommitId = repository.resolve(commitId.getHash().asString());

        ObjectId oldCommitId = findParentCommit(repository, newCommitId);
        DiffFormatter df = new DiffFormatter(NullOutputStream.INSTANCE);
        df.setRepository(repository);

        // The initial commit has no parent: all its files count as added.
        AbstractTreeIterator oldTreeIter = oldCommitId == null ? new EmptyTreeIterator() : buildTreeIterator(repository, oldCommitId);
        AbstractTreeIterator newTreeIter = buildTreeIterator(repository, newCommitId);

        // 遍历所有diff项并获取变更后的文件内容
        df.scan(oldTreeIter, newTreeIter).stream().iterator().forEachRemaining(diffEntry -> {


            if (diffEntry.getChangeType() == DiffEntry.ChangeType.DELETE) {
                return;
            }
            if (diffEntry.getNewPath().contains("src/test/java")) {
                return;
            }
            if (diffEntry.getNewPath().endsWith(".java")) {
                // 获取新版本的文件内容
                PsiFile psiFile = PsiUtils.findPsiFileByPath(project, resolveFilePath(file,diffEntry.getNewPath()));
                if(psiFile == null){
                    return ;
                }


                // Added and renamed files are not compared line by line; the empty list marks the
                // whole class. Copied files match neither branch and are not reported.
                // A file without a class (package-info.java) adds nothing.
                if (diffEntry.getChangeType() == DiffEntry.ChangeType.ADD || diffEntry.getChangeType() == DiffEntry.ChangeType.RENAME) {
                    PsiClass added = PsiTreeUtil.findChildOfType(psiFile, PsiClass.class);
                    if (added != null) {
                        diffClazzAndMembersOfJava.put(added, new ArrayList<>());
                    }
                    return;
                }



                if(diffEntry.getChangeType()  == DiffEntry.ChangeType.MODIFY ){


                    // Changed line ranges of the committed version of this file, keyed by first
                    // line.
                    Map<Integer, Integer> lineEditMap = JavaParserService.getLineEditMap(df, diffEntry);

                    // With no document for the file, nothing is collected for it, not even the
                    // class.
                    Document document = PsiDocumentManager.getInstance(psiFile.getProject())
                            .getDocument(psiFile);

                    PsiClass pc = PsiTreeUtil.findChildOfType(psiFile,
                            PsiClass.class);

                    // method accessor
                    if(pc!= null && document != null){
                        // Only the first class's own methods and fields are checked; initializers,
                        // nested classes and non-physical members, which have no place in the file
                        // text, add nothing.
                        for(PsiMethod psiMethod: pc.getMethods()){
                            if(!psiMethod.isPhysical()){
                                continue;
                            }
                            addChangedMember(project, diffClazzAndMembersOfJava, repository, pc, lineEditMap, document, psiMethod);
                        }
                        for(PsiField psiField: pc.getFields()){
                            if(!psiField.isPhysical() ){
                                continue;
                            }
                            addChangedMember(project, diffClazzAndMembersOfJava, repository, pc, lineEditMap, document, psiField);
                        }
                    }

                }
            }
        });


        System.out.println("listDiffClazzAndMembersOfJava single commit take"
                + (System.currentTimeMillis() - start)  + "ms");
        df.close();
        git.close();
        return diffClazzAndMembersOfJava;
    }

    /**
     * Adds the member to its class's list for each edit range its text overlaps. The return inside
     * the lambda only ends that one range, so a member overlapping two ranges is added twice;
     * getChangedMembersOfCommits removes the repeats with distinct().
     */
    private static void addChangedMember(Project project, HashMap<PsiClass, List<PsiMember>> diffClazzAndMembersOfJava, Repository repository, PsiClass pc, Map<Integer, Integer> lineEditMap, Document document, PsiMember member) {
        lineEditMap.forEach((begin,end)-> {

            // A range ending past the document's last line, for example end 120 against a 100-line
            // document, means the file on disk is shorter than the committed version. That range
            // is skipped and a project message is shown for each such range and member.
            if(end >  document.getLineCount()){
                logger.debug("文档行数不同步，可能是否没有切换到对应的分支/HEAD");
                try {
                    ActivityRecorder.showProjectMessage(project,"文档行数不同步，可能是否没有切换到对应的分支/HEAD: "  + repository.getBranch() + "," + member, false);

                } catch (IOException e) {
                    logger.warnThrowable("Exception", e);
                }
                return ;
            }


            // Edit ranges are 0-based with an exclusive end, so end-1 is the last changed line.
            // Example: begin 10, end 13 covers lines 10 to 12 and tests from the start of line 10
            // to the end of line 12. A pure deletion (begin equals end) tests line begin, the line
            // now where the deleted lines were.
            if(member.getTextRange().intersects(document.getLineStartOffset(begin),
                    document.getLineEndOffset(Math.max(begin, end-1)))){
                // The list is created on the first hit, so a modified class with no overlapping
                // member never becomes a key.
                diffClazzAndMembersOfJava.computeIfAbsent(pc, key-> new ArrayList<>()).add(member);
                return;
            }
        });
    }


    /**
     * Runs the per-commit lookup for each commit in order and merges the maps, keeping each member
     * once per class. An IOException in any commit ends the whole call as a RuntimeException.
     */
    public static Map<PsiClass, ? extends List<PsiMember>> getChangedMembersOfCommits(Project project, List<CommitId> commitIds) {

        final HashMap<PsiClass, List<PsiMember>> diffClazzAndMembersOfJava = new HashMap<>();

        commitIds.stream().iterator().forEachRemaining(commitId->{
            HashMap<PsiClass, List<PsiMember>> changedMembersByClass;
            try {
                changedMembersByClass = getChangedMembersByClass(project, commitId);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            changedMembersByClass.keySet().stream().iterator().forEachRemaining(psiClass->{
                if(diffClazzAndMembersOfJava.containsKey(psiClass)){

                    // When an empty list from a commit that added the class is merged with members
                    // from another commit, only those members remain.
                    diffClazzAndMembersOfJava.get(psiClass).addAll(changedMembersByClass.get(psiClass));

                    // Replaces the list with a distinct copy, so members already seen in earlier
                    // commits appear once.
                    diffClazzAndMembersOfJava.put(psiClass,  diffClazzAndMembersOfJava.get(psiClass).stream().distinct().collect(Collectors.toList()));
                } else {
                    diffClazzAndMembersOfJava.put(psiClass, changedMembersByClass.get(psiClass).stream().distinct().collect(Collectors.toList()));
                }
            });
        });

        return diffClazzAndMembersOfJava;

    }

    /**
     * 获取 被修改的JAVA类和方法列表
     *
     * @param project XQuality工程
     * @param change 一个在IDEA的VCS工具栏中被登记上的更改
     * @return 当前更改对应的变更的类或者方法
     */
    public static List<PsiMember> getChangedMembers(Project project, Change change) {
        // Returns null for a change with no file, a deletion, a test source or a path not ending
        // in java. A new, moved or renamed file gives its class alone; otherwise the result is the
        // members of the class whose text meets a changed range.
        VirtualFile virtualFile = change.getVirtualFile();

        // 空文件或者删除的文件
        if (virtualFile == null || change.getType().equals(Change.Type.DELETED)) {
            return null;
        }

        // 跳过测试类
        if (virtualFile.getPath().contains("src/test/java")) {
            return null;
        }
        // 非JAVA文件
        if (!virtualFile.getPath().endsWith("java")) {
            return null;
        }

        List<PsiMember> modifiedMembers = new ArrayList<>();
        PsiFile psiFile = PsiUtil.getPsiFile(project, virtualFile);
        PsiJavaFile psiJavaFile = (PsiJavaFile) psiFile;

        // If the file itself gives no top-level class, the first class it declares is used
        // instead.
        PsiClass topLevelClass = PsiUtil.getTopLevelClass(psiJavaFile);

        if (topLevelClass == null) {
            if (psiJavaFile.getClasses().length > 0) {
                topLevelClass = psiJavaFile.getClasses()[0];
            }
        }


        if(change.isMoved() || change.isRenamed() || change.getType().equals(Change.Type.NEW) ){
            modifiedMembers.add(topLevelClass);
            return modifiedMembers;
        }

        // 取出VCS记录的变更范围
        ChangedRangesInfo changedRangesInfo =  VcsFacade.getInstance().getChangedRangesInfo(psiFile);

        // No range information gives an empty list rather than null, unlike the early exits above.
        if (changedRangesInfo == null) {
            return modifiedMembers;
        }

        if(topLevelClass == null){
            return modifiedMembers;
        }

        // Only direct children are tested; a nested class is itself a PsiMember, so it is reported
        // whole rather than by its own members.
        for (PsiElement psiElement : topLevelClass.getChildren()) {
            // 只保留与变更范围相交的类成员
            if (psiElement instanceof PsiMember) {
                PsiMember psiMember = (PsiMember) psiElement;

                changedRangesInfo.allChangedRanges.stream().iterator().forEachRemaining(
                        fileRange -> {
                            if(!psiMember.isPhysical()){
                                return;
                            }
                            if (psiMember.getTextRange().intersects(fileRange)) {
                                // The contains test keeps a member once when it meets several
                                // ranges.
                                if (!modifiedMembers.contains(psiMember)) {
                                    modifiedMembers.add(psiMember);
                                }
                            }
                        });
            }
        }

        return modifiedMembers;
    }

}
