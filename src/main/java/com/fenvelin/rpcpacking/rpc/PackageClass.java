/*
 * Assembles the jar target/<artifactId>Rpc.jar under the working directory. It first adds one
 * RequirePackingClass per generated interface to the bean's packing set. It then writes a manifest
 * marked with IS_RPC_JAR, plus a .class entry and a .java entry for each set member whose files
 * are present, and finally an empty directory entry for each package prefix seen. The class and
 * source files come from the paths the source writer and compiler recorded on each construction
 * entry, so both of those steps must have run first.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;

/**
 * 让所有需要单独打包的类打包成jar
 */
public class PackageClass {
    
    private MavenProject project;
    
    private RequireInfoBean requireInfoBean;
    
    private Log log;
    
    public static final String IS_RPC_JAR = "IS_RPC_JAR";
    
    private static final String JAR_OUT_FOLDER = System.getProperty("user.dir") + File.separator + "target" ;
    
    /**
     * Collects package directory names while class entries are written. A set keeps each name
     * once, which matters because a jar cannot hold two entries with the same name. It is never
     * cleared, so a second packaging call on the same instance reuses the earlier names.
     */
    private Set items = new HashSet();
    
    public PackageClass(Log log,MavenProject project,RequireInfoBean requireInfoBean) {
        this.log = log;
        this.project = project;
        this.requireInfoBean = requireInfoBean;
    }
    
    /**
     * 对类进行打包，返回jar包
     * @return
     * @throws Exception
     */
    public File packaging() throws Exception {
        log.info("-----------------------START PACKAGING CLASS----------------------------");
        // An artifact id of order-service gives target/order-serviceRpc.jar.
        File file = new File(JAR_OUT_FOLDER + File.separator + project.getArtifactId() + "Rpc.jar");
        
        Set requirePackingClassList = this.mergePackingRequireClass(requireInfoBean);
        
        this.packingRequireClass(file,requirePackingClassList);
        
        log.info("packing SUCCESS create jar file:[" + file.getPath() + "]");
        log.info("");
        
        return file;
    }
    
    /**
     * 将需要打包的class 进行合并
     * @param requireInfoBean
     * @return
     */
    private Set mergePackingRequireClass(RequireInfoBean requireInfoBean) {
        // The bean's own set is modified and returned, so the new entries remain in the bean
        // afterwards.
        Set requirePackingClassList = requireInfoBean.getRequirePackingClassList();
        List requireConstructionClassList =  requireInfoBean.getRequireConstructionClassList();
        Iterator iterator = requireConstructionClassList.iterator();
        while (iterator.hasNext()) {
            RequireConstructionClass requireConstructionClass = (RequireConstructionClass) iterator.next();
            RequirePackingClass requirePackingClass = new RequirePackingClass();
            requirePackingClass.setClassFile(requireConstructionClass.getClassFile());
            requirePackingClass.setClassName(requireConstructionClass.getClassName());
            requirePackingClass.setSourceCode(requireConstructionClass.getSourceCodeFile());
            // Set equality is by class name, so if an entry with this name is already present,
            // that entry is kept and this one is dropped.
            requirePackingClassList.add(requirePackingClass);
        }
        return requirePackingClassList;
    }
    
    /**
     * 进行class 到jar的打包过程
     * @param file
     * @param requirePackingClassList
     * @throws Exception
     */
    private void packingRequireClass(File file,Set requirePackingClassList) throws Exception{
        Manifest manifest = new Manifest();
        // Manifest-Version is the attribute the JAR manifest format requires; IS_RPC_JAR=YES marks
        // the jar as generated here.
        manifest.getMainAttributes().putValue(Attributes.Name.MANIFEST_VERSION.toString() , "1.0");
        manifest.getMainAttributes().putValue(IS_RPC_JAR, "YES");
        
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(file),manifest);
        
        Iterator iterator =  requirePackingClassList.iterator();
        while (iterator.hasNext()) {
            RequirePackingClass requirePackingClass = (RequirePackingClass) iterator.next();
            log.info("begin packing class [" + requirePackingClass.getClassName() +"]");
            
            File classfile = requirePackingClass.getClassFile();
            // An entry without a class file or without a source file skips that part; with
            // neither, the entry only produces the log line.
            if(classfile != null) {
                String entryName = getEntryNameFromClass(requirePackingClass.getClassName());
                jos.putNextEntry(new JarEntry(entryName));
                // Files.copy streams the bytes into the current entry without closing the jar
                // stream, so closeEntry can follow.
                Files.copy(classfile.toPath(), jos);
                jos.closeEntry();
                // Only classes that have a class file contribute package directories.
                getClassItems(requirePackingClass.getClassName());
            }
            
            File sourcefile = requirePackingClass.getSourceCode();
            if(sourcefile != null) {
                String sourceName = getSourceNameFromClass(requirePackingClass.getClassName());
                jos.putNextEntry(new JarEntry(sourceName));
                Files.copy(sourcefile.toPath(), jos);
                jos.closeEntry();
            }
            
        }
        // Directory entries are written after all file entries; their names end in a slash, which
        // marks them as directories in the zip format.
        Iterator itemIterator = items.iterator();
        while (itemIterator.hasNext()){
            String item = (String) itemIterator.next();
            jos.putNextEntry(new ZipEntry(item));
            jos.closeEntry();
        }
        jos.flush();
        jos.close();
    }
    
    private void getClassItems(String className) {
        // The class name must contain a dot, otherwise substring gets -1 and throws. com.a.UserApi
        // adds com/ and then com/a/.
        String packageName = className.substring(0, className.lastIndexOf("."));
        String[] itemStrs = packageName.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String itemStr : itemStrs){
            sb.append(itemStr + "/");
            items.add(sb.toString());
        }
    }
    
    private String getSourceNameFromClass(String clazz) {
        return clazz.replaceAll("\\.", "/") + ".java";
    }
    
    private String getEntryNameFromClass(String clazz) {
        return clazz.replaceAll("\\.", "/") + ".class";
    }
}
