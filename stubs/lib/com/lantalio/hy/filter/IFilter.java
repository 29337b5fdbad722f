// Stand-in for the maker's hybrid container (com.lantalio.hy, not on any registry): a filter sees
// every call a page makes (its name and data) before the plugin does.
package com.lantalio.hy.filter;

public interface IFilter {
    void receive(String name, Object data);
}
