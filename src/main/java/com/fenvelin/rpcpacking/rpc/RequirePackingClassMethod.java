/*
 * Describes one method of a generated interface as ready-made source text: the name, URL, request
 * methods, return type, and each parameter's annotation, type and name, plus the imports those
 * pieces need. BuildRpcInterfaceSourceCode pastes these strings verbatim into the @RequestMapping
 * line and the method declaration.
 */
package com.fenvelin.rpcpacking.rpc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 需要封装的请求方法
 */
public class RequirePackingClassMethod {
    
    private String name;
    
    /**
     * Appended straight after the owning class's base URL, with no separator added.
     */
    private String requestUrl;
    
    /**
     * The annotation, type and name lists are parallel: the source writer reads them by one index,
     * so each parameter must be added to all three in the same order.
     */
    private List parameterAnnotationList = new ArrayList();
    
    /**
     * Each string is placed as-is inside method={...}; an empty list leaves the method attribute
     * out.
     */
    private List requestMethodList = new ArrayList();
    
    private List parameterNameList = new ArrayList();
    
    private List parameterTypeList = new ArrayList();
    
    /**
     * Written verbatim before the method name, so it must be valid type text, such as a simple
     * name whose class is imported.
     */
    private String returnNameType;
    
    /**
     * Merged into the owning class's imports by RequireConstructionClass.mergeImportClass.
     */
    private Set importClassName = new HashSet();
    
    /**
     * 添加一个请求方法 主要用于requestMapping
     * @param requestMethod
     */
    public void addRequestMethod(String requestMethod) {
        this.requestMethodList.add(requestMethod);
    }
    
    /**
     * 添加一个参数名
     * @param parameterName
     */
    public void addParameterName(String parameterName) {
        this.parameterNameList.add(parameterName);
    }
    
    /**
     * 添加一个参数类型
     * @param parameterType
     */
    public void addParameterType(String parameterType) {
        this.parameterTypeList.add(parameterType);
    }
    
    /**
     * 添加一个参数注解 主要用于说明requestJson requestParam 等
     * @param parameterAnnotation
     */
    public void addParameterAnnotation(String parameterAnnotation) {
        this.parameterAnnotationList.add(parameterAnnotation);
    }

    /**
     * 获取返回类型及名字
     * @return
     */
    public String getReturnNameType() {
        return returnNameType;
    }

    /**
     * 设置返回类型及名称
     * @param returnNameType
     */
    public void setReturnNameType(String returnNameType) {
        this.returnNameType = returnNameType;
    }

    /**
     * 获取方法名字
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置方法名字
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取引用的类名
     * @return
     */
    public Set getImportClassName() {
        return importClassName;
    }

    /**
     * 添加引用的类名
     * @param importClassName
     */
    public void addImportClassName(String importClassName) {
        this.importClassName.add(importClassName);
    }

    /**
     * 获取请求地址
     * @return
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * 设置请求地址
     * @param requestUrl
     */
    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * 获取请求方法列表
     * @return
     */
    public List getRequestMethodList() {
        return requestMethodList;
    }

    /**
     * 获取参数名列表
     * @return
     */
    public List getParameterNameList() {
        return parameterNameList;
    }

    /**
     * 获取参数类型列表
     * @return
     */
    public List getParameterTypeList() {
        return parameterTypeList;
    }

    /**
     * 获取参数注解列表
     * @return
     */
    public List getParameterAnnotationList() {
        return parameterAnnotationList;
    }
    
}
