package com.pelraren.networklib.domain;

public interface IRequestComplete<ApiClass> {

    /**
     * 创建 ApiClass
     * @return Retrofit 生成的接口实例
     */
    ApiClass create();
}
