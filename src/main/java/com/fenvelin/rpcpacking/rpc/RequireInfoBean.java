/*
 * Carries the scan results between steps: the list of interfaces to generate and the set of
 * classes to put in the jar, which PackageClass extends in place.
 */
package com.fenvelin.rpcpacking.rpc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 代表需要远程调用的信息
 */
public class RequireInfoBean {
    
    /**
     * Starts empty rather than null, so PackageClass can add to it even if nothing was set.
     */
    private Set requirePackingClassList = new HashSet();
    
    /**
     * Null until set; the source writer tolerates that, but the compile and packaging steps
     * iterate it directly.
     */
    private List requireConstructionClassList;

    /**
     * 获得需要生成代码的类
     * @return
     */
    public List getRequireConstructionClassList() {
        return requireConstructionClassList;
    }

    /**
     * 设置需要生成代码的类
     * @param requireConstructionClassList
     */
    public void setRequireConstructionClassList(List requireConstructionClassList) {
        this.requireConstructionClassList = requireConstructionClassList;
    }

    /**
     * 获取需要打包的类
     * @return
     */
    public Set getRequirePackingClassList() {
        return requirePackingClassList;
    }

    /**
     * 设置需要打包的类
     * @param requirePackingClassList
     */
    public void setRequirePackingClassList(Set requirePackingClassList) {
        this.requirePackingClassList = requirePackingClassList;
    }
    
}
