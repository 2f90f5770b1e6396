package com.pelraren.networklib.domain;

public interface IRequestAttribute<ApiClass> {

    /**
     * 配置完成，进入 api 与 baseUrl 的设置
     * @return IRequestInit
     */
    IRequestInit<ApiClass> setupComplete();
}
