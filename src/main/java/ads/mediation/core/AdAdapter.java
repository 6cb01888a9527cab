/*
 * Base for ad loaders that holds an ad handler, its settings, a concurrent map of requests by
 * string key, and the request that ShowAdRunnable shows.
 */
package ads.mediation.core;

import ads.mediation.core.settings.AdSettings;
import ads.mediation.request.AdRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdAdapter implements AdLoader {
  public AdSettings adSettings;

  public Map<String, AdRequest> requests = new ConcurrentHashMap<>();

  public AdHandler handler;
  public AdRequest currentRequest;

  public AdAdapter(AdHandler handler){
    this.handler = handler;
  }
}
