/*
 * Supplies the shared file explorer screen with this app's drawable resources for its file, folder
 * and menu icons.
 */
package com.cyratia.dream;

import com.cyratia.share.activity.FileExplorerActivity;

public class ExplorerActivity extends FileExplorerActivity
{
  @Override
  protected int getFileImageRes()    { return R.drawable.file48; }
  @Override
  protected int getFolderImageRes()  { return R.drawable.folder48; }
  @Override
  protected int getMenuImageRes()    { return R.drawable.action_menu_white48; }
}
