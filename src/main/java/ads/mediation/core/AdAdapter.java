package ads.mediation.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AdAdapter implements AdLoader {
  public ads.mediation.core.settings.AdSettings adSettings;

  /**
   * ConcurrentHashMap allows access from several threads but rejects null keys and values.
   */
  public Map<String, ads.mediation.request.AdRequest> requests =
      new ConcurrentHashMap<>();

  public AdHandler handler;
  public ads.mediation.request.AdRequest currentRequest;

  public AdAdapter(AdHandler handler){
    this.handler = handler;
  }
}
