// Stand-in for the maker's network-task library (com.lantalio.patch, not on any registry):
// the type of a service key.
package com.lantalio.patch.task;

public interface IServiceMap {
    /** 服务名，请求路径的最后一段 */
    String getDesc();
}
