package com.peltara.newsroom.telemetry.reporter.configuration;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the device's system properties, as getprop lists them ("[name]: [value]").
 */
public class ConfigScannerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigScannerFactory.class);
    private static final Pattern PROPERTY = Pattern.compile("^\\[(.*)]: \\[(.*)]$");

    /** Name to value; empty when the properties cannot be read. */
    public Map<String, String> collectConfigs() {
        Map<String, String> configs = new LinkedHashMap<>();
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"getprop"});
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = PROPERTY.matcher(line);
                    if (matcher.matches()) {
                        configs.put(matcher.group(1), matcher.group(2));
                    }
                }
            }
        } catch (IOException e) {
            LOG.debug("[newsroom] system properties unavailable: {}", e.getMessage());
        }
        return configs;
    }
}
