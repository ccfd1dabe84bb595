package com.peltara.safebrowsingcore;

import java.util.List;

public interface SkiplistDomainsProvider {
    List<String> getSkiplistDomains();
}
