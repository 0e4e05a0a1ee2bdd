/*
 * Base plugin with a fixed id and type, plus display fields and action and remove hooks set by
 * setters. The Plugin getters return whatever was last set, and null or false until then. An
 * action counts only when both its label and its runnable are set. runAction and runRemoveAction
 * skip a missing runnable.
 */
package com.opera.android.plugin;

public abstract class PluginCommon implements Plugin {
  private final String id;
  private final int type;
  private String status;
  private String version;
  private String title;
  private boolean hidden;
  private Runnable removeAction;
  private String helpUrl;
  private Runnable actionRunnable;
  private String actionLabel;
  private String description;
  private Integer iconRes;
  private String actionUrl;

  public PluginCommon(String id, int type) {
    this.id = id;
    this.type = type;
  }

  public void setAction(String label, Runnable runnable) {
    actionLabel = label;
    actionRunnable = runnable;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setHelpUrl(String helpUrl) {
    this.helpUrl = helpUrl;
  }

  public void setActionUrl(String actionUrl) {
    this.actionUrl = actionUrl;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * The plugin's package is downloaded from the URL held as its version (see PluginManager).
   */
  public void setDownloadUrl(String url) {
    // Overwrites any value from setVersion, since both setters share one field.
    this.version = url;
  }

  public void setIcon(int res) {
    // Boxed into the Integer field, which stays null if this is never called.
    this.iconRes = res;
  }

  public void setRemoveAction(Runnable runnable) {
    this.removeAction = runnable;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public Object getIcon(int type) {
    return iconRes;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  @Override
  public String getHelpUrl() {
    return helpUrl;
  }

  @Override
  public String getStatus() {
    return status;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean hasAction() {
    return actionRunnable != null && actionLabel != null;
  }

  @Override
  public String getActionLabel() {
    return actionLabel;
  }

  @Override
  public String getActionUrl() {
    return actionUrl;
  }

  @Override
  public boolean hasRemoveAction() {
    return removeAction != null;
  }

  @Override
  public void runRemoveAction() {
    if (removeAction != null) {
      removeAction.run();
    }
  }

  @Override
  public void runAction() {
    if (actionRunnable != null) {
      actionRunnable.run();
    }
  }
}
