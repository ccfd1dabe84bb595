package com.peltara.android.xml;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A lookup that resolves a given id for the default locale to a resource value
 */
public final class ResourceValueResolver extends ResourceLookup {

  public final ResourceTable table;

  public ResourceValueResolver(ResourceTable table) {
    this(table, 0);
  }

  public ResourceValueResolver(ResourceTable table, int ignored) {
    this.table = table;
  }

  public final ResourceValue resolveValue(long resourceId) {
    Locale deviceLocale = Locale.getDefault();

    ResourceValue bestValue = null;

    // collect all the different candidates
    Map<Locale, ResourceValue> candidates = new HashMap<>();
    int entryId = (int) (resourceId & 0xffff);
    for (ResourceTypeSpec typeSpec : table.getTypes(resourceId)) {
      Locale candidateLocale = typeSpec.getLocale();
      // only consider resources that we haven't already seen
      if (!candidates.containsKey(candidateLocale)) {
        ResourceEntry entry = typeSpec.entries.get(entryId);
        if (entry != null) {
          ResourceValue value = entry.value;
          if (value != null) {
            candidates.put(candidateLocale, value);
          }
        }
      }
    }

    if (!candidates.isEmpty()) {
      List<Locale> candidateLocales =
          ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT).
              getCandidateLocales("", deviceLocale);
      // ResourceBundle looks up candidates Locales in this order -
      //     language + country + variant
      //     language + country
      //     language
      //     default locale (locale resource in ResourceBundle's base archive)
      //
      // If Locale.ROOT is not the first item in the list, move it to front
      // NOTE:
      // Order of remaining elements in the list is left intact
      Locale rootLocale = Locale.ROOT;
      candidateLocales.remove(rootLocale);
      candidateLocales.add(0, rootLocale);
      for (Locale candidateLocale : candidateLocales) {
        if (candidates.containsKey(candidateLocale)) {
          bestValue = candidates.get(candidateLocale);
          break;
        }
      }
    }

    return bestValue;
  }

}
