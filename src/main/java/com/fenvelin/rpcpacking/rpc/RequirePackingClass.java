/*
 * Names one class whose compiled file and source file go into the jar. Identity is defined by
 * class name, so a set holds each name only once.
 */
package com.fenvelin.rpcpacking.rpc;

import java.io.File;

/**
 * 需要打包进程序的 class
 */
public class RequirePackingClass {
    
    private String className;
    
    private File classFile;
    
    private File sourceCode;

    /**
     * 获取class file
     * @return
     */
    public File getClassFile() {
        return classFile;
    }

    /**
     * 设置 class file
     * @param classFile
     */
    public void setClassFile(File classFile) {
        this.classFile = classFile;
    }

    /**
     * 获取源文件
     * @return
     */
    public File getSourceCode() {
        return sourceCode;
    }

    /**
     * 设置源文件
     * @param sourceCode
     */
    public void setSourceCode(File sourceCode) {
        this.sourceCode = sourceCode;
    }

    /**
     * 获取类名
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

    @Override
    public int hashCode() {
        // Every instance has the same hash, so hash-based sets decide membership purely through
        // equals. This stays consistent with equals, since equal objects share the hash.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RequirePackingClass) {
            RequirePackingClass rc = (RequirePackingClass)obj;
            // Compares class names only, so two instances with different files but the same name
            // are equal; className must not be null on this instance.
            return this.className.equals(rc.getClassName());
        } else {
            return false;
        }
    }
    
}
