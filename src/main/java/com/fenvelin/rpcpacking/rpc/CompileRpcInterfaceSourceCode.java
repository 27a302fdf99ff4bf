/*
 * Compiles each generated interface source with the JDK's built-in compiler, using the project's
 * compile classpath so the imported annotations and types resolve. It depends on
 * BuildRpcInterfaceSourceCode having run first, because each entry's source file is read from the
 * bean. It also records the expected class file location on each entry for PackageClass to copy
 * into the jar.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

public class CompileRpcInterfaceSourceCode {
    
    /**
     * This is the same root the source writer uses. Because no -d option is given, javac writes
     * each class file beside its source, which is where getFileOutputPath points.
     */
    private static final String CLASS_FOLDER = System.getProperty("user.dir") + File.separator + "target" + File.separator + "tmp";
    
    private MavenProject project;
    
    private RequireInfoBean bean;
    
    private Log log;
    
    public CompileRpcInterfaceSourceCode(Log log,MavenProject project,RequireInfoBean bean) {
        this.project = project;
        this.bean = bean;
        this.log = log;
    }
    
    private void compileSingleJavaFile(RequireConstructionClass requireConstructionClass,JavaCompiler compiler) throws Exception{
        log.info("compile source java [" + requireConstructionClass.getSourceCodeFile().toPath().toString()+"]");
        // A fresh file manager is opened for each source and closed after the task runs.
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
        Iterable options = Arrays.asList("-cp",this.getCompileClassPath());
        File fileInput = requireConstructionClass.getSourceCodeFile();
        File fileOutput = new File(this.getFileOutputPath(requireConstructionClass.getClassName()));
        // The path is recorded before the compile result is known; a failed compile throws below.
        requireConstructionClass.setClassFile(fileOutput);
        Iterable files = fileManager.getJavaFileObjects(fileInput);
        // Compiler messages go to standard error, not into the class file javac writes.
        boolean result = compiler.getTask(null, fileManager, null, options, null, files).call();
        fileManager.close();
        if(!result) {
            throw new RuntimeException("compile Fail !!!!!!!!!!!!!!!!："+ requireConstructionClass.getClassName());
        }
    }
    
    /**
     * 获得系统编译环境cp路径
     * @return
     * @throws Exception
     */
    private String getCompileClassPath() throws Exception{
        StringBuilder sb = new StringBuilder();
        List classPath = project.getCompileClasspathElements();
        Iterator iterator = classPath.iterator();
        while (iterator.hasNext()){
            String file = (String) iterator.next();
            // Each entry is followed by the platform path separator, so the result ends with one;
            // entries a and b give a:b: on Unix.
            sb.append(file + File.pathSeparator);
        }
        return sb.toString();
    }
    
    /**
     * 编译源文件为Class
     * @throws Exception
     */
    public void compile() throws Exception {
        log.info("-----------------------START COMPILE SOURCE CODE ----------------------------");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when running on a runtime that has no compiler, such
        // as a plain JRE.
        if(compiler == null) {
            throw new RuntimeException("你的编译环境缺少tool.jar 请参考此文章 http://blog.example/articles/tools-jar 修改");
        }
        // The construction list must already be set; unlike the source writer, this step has no
        // null check.
        Iterator iterator = bean.getRequireConstructionClassList().iterator();
        while (iterator.hasNext()) {
            RequireConstructionClass requireConstructionClass = (RequireConstructionClass) iterator.next();
            this.compileSingleJavaFile(requireConstructionClass,compiler);
        }
        log.info("source code compile SUCCESS total size " + bean.getRequireConstructionClassList().size());
        log.info("");
    }
    
    private String getFileOutputPath(String className) {
        // com.a.UserApi maps to target/tmp/com/a/UserApi.class under the working directory.
        String name = className.replaceAll("\\.", "/");
        return CLASS_FOLDER + File.separator + name + ".class";
    }
}
