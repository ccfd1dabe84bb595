package com.peltara.safebrowsingcore;


public interface Initializable {
    void initialize();
}
