/*
 * Describes one Feign client interface to be generated and follows it through the pipeline. Names,
 * base URL and methods are set from outside; BuildRpcInterfaceSourceCode writes the source and
 * records sourceCodeFile, CompileRpcInterfaceSourceCode records classFile, and PackageClass copies
 * both into the jar. The full class name decides the file path, packageName the package line and
 * classSimpleName the interface name, so all three must agree, since javac rejects a public
 * interface whose name differs from its file name.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 需要生成接口的class(按需生成源代码)
 */
public class RequireConstructionClass {
    private String packageName;
    
    private String className;
    
    private String classSimpleName;
    
    /**
     * Fully qualified names written as import lines. Being a set, a type used by several methods
     * is imported once, in the set's own iteration order.
     */
    private Set importClass;
    
    private String baseUrl;
    
    /**
     * Kept in insertion order, which is the order the methods appear in the generated interface.
     */
    private List requirePackingClassMethods = new ArrayList();
    
    private File sourceCodeFile;
    
    private File classFile;
    
    public RequireConstructionClass() {
        // Every generated interface starts with the two annotation imports that its header and
        // methods use.
        importClass = new HashSet();
        importClass.add("org.springframework.cloud.netflix.feign.FeignClient");
        importClass.add("org.springframework.web.bind.annotation.RequestMapping");
    }
    
    /**
     * 合并import class
     */
    public void mergeImportClass() {
        // Merging is a union into the existing set, so calling it again adds nothing new; imports
        // of methods added afterwards are only picked up by a later call.
        if(this.requirePackingClassMethods != null ) {
            Iterator iterator = requirePackingClassMethods.iterator();
            while (iterator.hasNext()) {
                RequirePackingClassMethod requirePackingClassMethod = (RequirePackingClassMethod) iterator.next();
                importClass.addAll(requirePackingClassMethod.getImportClassName());
            }
        }
    }
    
    /**
     * 获取基本的根地址
     * @return
     */
    public String getBaseUrl() {
        return baseUrl;
    }
    
    /**
     * 设置基本的根地址
     * @param baseUrl
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    /**
     * 获得包名
     * @return
     */
    public String getPackageName() {
        return packageName;
    }
    
    /**
     * 设置包名
     * @param packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    /**
     * 获得类名
     * @return
     */
    public String getClassName() {
        return className;
    }
    
    /**
     * 设置类名
     * @param className
     */
    public void setClassName(String className) {
        this.className = className;
    }
    
    /**
     * 获得需要导入的类
     * @return
     */
    public Set getImportClass() {
        // Returns the live set, so any changes callers make affect what gets written.
        return importClass;
    }
    
    /**
     * 获得类简单名
     * @return
     */
    public String getClassSimpleName() {
        return classSimpleName;
    }
    
    /**
     * 设置类简单名
     * @param classSimpleName
     */
    public void setClassSimpleName(String classSimpleName) {
        this.classSimpleName = classSimpleName;
    }
    
    /**
     * 获得被封装的方法
     * @return
     */
    public List getRequirePackingClassMethods() {
        return requirePackingClassMethods;
    }
    
    /**
     * 添加一个被封装的方法
     * @param requirePackingClassMethod
     */
    public void addRequirePackingClassMethod(RequirePackingClassMethod requirePackingClassMethod) {
        this.requirePackingClassMethods.add(requirePackingClassMethod);
    }
    
    /**
     * 获得源文件
     * @return
     */
    public File getSourceCodeFile() {
        return sourceCodeFile;
    }
    
    /**
     * 设置源文件
     * @param sourceCodeFile
     */
    public void setSourceCodeFile(File sourceCodeFile) {
        this.sourceCodeFile = sourceCodeFile;
    }
    
    /**
     * 获取类文件
     * @return
     */
    public File getClassFile() {
        return classFile;
    }
    
    /**
     * 设置类文件
     * @param classFile
     */
    public void setClassFile(File classFile) {
        this.classFile = classFile;
    }
    
}
