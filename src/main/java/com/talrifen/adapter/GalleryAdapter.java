/*
 * Lists the documents of DocChooseActivity in one list: documents from the service, photos with a
 * description, and other picked files. Each entry's kind is chosen per position in
 * getItemViewType, which decides both the holder that is created and how it is bound. Service
 * documents have no delete button and open from a URL or from base64 data written to the cache
 * folder, while local files open through a FileProvider URI. The list may begin with service
 * documents counted in serviceListSize, and both delete requests to the activity and deleteItem
 * use positions counted after them.
 */
package com.talrifen.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.talrifen.activity.AttachmentActivity;
import com.talrifen.activity.DocChooseActivity;
import com.talrifen.activity.DocImageDetailActivity;
import com.talrifen.activity.R;
import com.talrifen.model.DocChooseModel;
import com.talrifen.model.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only TYPE_PHOTO gets its own layout in onCreateViewHolder; TYPE_FILE and TYPE_SERVICE_DOC
     * share the file row and are told apart in onBindViewHolder.
     */
    private static final int TYPE_PHOTO = 10;
    private static final int TYPE_FILE = 11;
    private static final int TYPE_SERVICE_DOC = 12;
    /**
     * Receives delete requests and is the context for starting the image detail screen from photo
     * rows.
     */
    public DocChooseActivity docChooseActivity;
    /**
     * Application context, used to open service photos from their URL and to read strings; the
     * file row uses its own view's context instead.
     */
    public Context context;
    public ArrayList<DocChooseModel> documentList = new ArrayList<>();
    /**
     * Number of entries taken to be service documents at the head of documentList; it is set from
     * outside and is not changed by addItem, addList or deleteItem.
     */
    int serviceListSize = 0;

    public GalleryAdapter(DocChooseActivity docChooseActivity) {
        this.docChooseActivity = docChooseActivity;
        this.context = docChooseActivity.getApplicationContext();

    }

    public void addItem(DocChooseModel docChooseModel) {
        documentList.add(docChooseModel);
        // Appends at the end, so service documents already at the head keep their indices; every
        // row is then redrawn.
        notifyDataSetChanged();
    }

    public void addList(ArrayList<DocChooseModel> documents) {
        documentList.addAll(documents);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh the list; it only changes how later delete positions are offset.
     */
    public void setServiceListSize(int size) {
        this.serviceListSize = size;
    }

    public int getServiceListSize() {
        return this.serviceListSize;
    }

    public void deleteItem(int position) {
        // The position is counted after the service documents; for example, with serviceListSize
        // 3, position 2 removes index 5.
        documentList.remove(serviceListSize + position);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case TYPE_PHOTO:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
                viewHolder = new PhotoItemHolder(view, docChooseActivity);
                break;
            // Reached by both TYPE_FILE and TYPE_SERVICE_DOC, which bind into the same
            // FileItemHolder.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
                viewHolder = new FileItemHolder(view, docChooseActivity);
        }
        return viewHolder;

    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_PHOTO;
        // Service origin is checked first, so a service document with a photo description is still
        // a service row; any non-null description, even an empty one, makes a photo row.
        if (documentList.get(position).isDocFromService()) {
            viewType = TYPE_SERVICE_DOC;
        } else if (documentList.get(position).getPhotoDescription() != null) {
            viewType = TYPE_PHOTO;
        } else {
            viewType = TYPE_FILE;
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DocChooseModel docChooseModel = documentList.get(position);
        // The type is recomputed from the same entry, so each cast below matches the holder
        // created for this type; the photo row's icon is chosen from the File's path, not loaded
        // from the image.
        if (getItemViewType(position) == TYPE_PHOTO) {
            // A null or empty date shows the literal "New"; file rows below use the new_attachment
            // string instead.
            if (docChooseModel.getItemDate() != null && !TextUtils.isEmpty(docChooseModel.getItemDate())) {
                ((PhotoItemHolder) holder).photoDate.setText(docChooseModel.getItemDate());
            } else {
                ((PhotoItemHolder) holder).photoDate.setText("New");
            }
            ((PhotoItemHolder) holder).deletePhotoIv.setVisibility(View.VISIBLE);
            ((PhotoItemHolder) holder).galleryLayout.setClickable(true);
            ((PhotoItemHolder) holder).photoIv.setImageResource(documentIcon(docChooseModel.getFile().toString()));
            ((PhotoItemHolder) holder).photoTv.setText(docChooseModel.getPhotoDescription());
        } else if (getItemViewType(position) == TYPE_FILE) {
            // Same date rule as photo rows, but the fallback label comes from string resources;
            // the icon is chosen from the file name.
            if (docChooseModel.getItemDate() != null && !TextUtils.isEmpty(docChooseModel.getItemDate())) {
                ((FileItemHolder) holder).fileDate.setText(docChooseModel.getItemDate());
            } else {
                ((FileItemHolder) holder).fileDate.setText(docChooseActivity.getApplicationContext().getString(R.string.new_attachment));
            }
            ((FileItemHolder) holder).deleteFileIv.setVisibility(View.VISIBLE);
            ((FileItemHolder) holder).fileTv.setText(docChooseModel.getFileName());
            ((FileItemHolder) holder).fileIv.setImageResource(documentIcon(docChooseModel.getFileName()));
        } else {
            ((FileItemHolder) holder).deleteFileIv.setVisibility(View.GONE);
            // Service rows hide the delete button and show the server change date, their document
            // name and an icon chosen from their URL.
            setFileDate(((FileItemHolder) holder),docChooseModel);
            ((FileItemHolder) holder).fileTv.setText(docChooseModel.getDocName());
            ((FileItemHolder) holder).fileIv.setImageResource(documentIcon(docChooseModel.getUrl()));

        }

    }
    /**
     * Picks an icon from the end of the name or URL, case-sensitively: "scan.jpg" gives the jpg
     * icon but "scan.JPG" falls to the generic document icon; null or empty names get the generic
     * icon.
     */
    private int documentIcon(String fileName) {
        int image = R.drawable.document;
        // This test has no dot, so any name ending in "pdf" gets the PDF icon.
        if (!TextUtils.isEmpty(fileName) && fileName.endsWith("pdf")) {
            image = R.drawable.pdf_icon;
        } else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".xls"))
            image = R.drawable.xls_icon;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".apk"))
            image = R.drawable.apk;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".doc"))
            image = R.drawable.doc;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".txt"))
            image = R.drawable.txt;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".ppt"))
            image = R.drawable.ppt;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".png"))
            image = R.drawable.png;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".jpg"))
            image = R.drawable.jpg;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".csv"))
            image = R.drawable.csv;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".apk"))
            image = R.drawable.apk;
        else if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".bmp"))
            image = R.drawable.bmp_128_32;
        else {
            image = R.drawable.document;
        }
        return image;
    }


    @Override
    public int getItemCount() {
        return documentList.size();
    }

    /**
     * Row for photo entries; its delete button and tap handler both read documentList through the
     * adapter's current position.
     */
    public class PhotoItemHolder extends RecyclerView.ViewHolder {
        public View mLay;
        TextView photoTv;
        ImageView photoIv;
        LinearLayout galleryLayout;
        DocChooseActivity docChooseActivity;
        ImageView deletePhotoIv;
        TextView photoDate;
        public PhotoItemHolder(@NonNull View itemView, DocChooseActivity docChooseActivity) {
            super(itemView);
            mLay = itemView;
            galleryLayout = itemView.findViewById(R.id.photoLayout);
            this.docChooseActivity = docChooseActivity;
            photoIv = itemView.findViewById(R.id.imageIv);
            photoTv = itemView.findViewById(R.id.imageDescription);
            deletePhotoIv = itemView.findViewById(R.id.deletePhotoIv);
            photoDate = itemView.findViewById(R.id.photoDate);
            deletePhotoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the position relative to the service documents, the same base that
                    // deleteItem uses.
                    docChooseActivity.deleteItemDialog(getAdapterPosition()-serviceListSize);
                }
            });
            galleryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on an entry with no File does nothing.
                    if (documentList.get(getAdapterPosition()).getFile() != null) {
                        if (documentList.get(getAdapterPosition()).isDocFromService()) {
                            if (!documentList.get(getAdapterPosition()).isDocumentData()) {
                                // A service entry without document data opens from its docUrl
                                // through openFileAdapter; every other case shows the File alone
                                // in DocImageDetailActivity.
                                openFileAdapter(context, documentList.get(getAdapterPosition()).getDocUrl());
                            } else {
                                // A new DocChooseModel carrying only the File is sent as a
                                // one-item list under the "image" extra.
                                ArrayList<DocChooseModel> list = new ArrayList<>();
                                DocChooseModel doc = new DocChooseModel();
                                doc.setFile((documentList.get(getAdapterPosition()).getFile()));
                                list.add(doc);
                                Intent i = new Intent(docChooseActivity, DocImageDetailActivity.class);
                                i.putExtra("image", list);
                                docChooseActivity.startActivity(i);
                            }
                        } else {
                            ArrayList<DocChooseModel> list = new ArrayList<>();
                            DocChooseModel doc = new DocChooseModel();
                            doc.setFile((documentList.get(getAdapterPosition()).getFile()));
                            list.add(doc);
                            Intent i = new Intent(docChooseActivity, DocImageDetailActivity.class);
                            i.putExtra("image", list);
                            docChooseActivity.startActivity(i);
                        }

                    }
                }
            });
        }
    }

    /**
     * Opens decoded service data: image extensions open in DocImageDetailActivity, and any other
     * type goes to an outside viewer through a FileProvider URI with read permission granted.
     */
    private void openDocumentData(Context context, File createdFile, String fileName) {
        // compare only the extension of the file name
        String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
        // Without a dot, lastIndexOf gives -1 and the whole name is compared; the match is
        // case-sensitive, so "photo.PNG" takes the viewer path.
        if ("jpeg".equals(fileExt) || "png".equals(fileExt) || "jpg".equals(fileExt)) {
            ArrayList<DocChooseModel> list = new ArrayList<>();
            DocChooseModel doc = new DocChooseModel();
            doc.setFile(createdFile);
            list.add(doc);
            Intent i = new Intent(context, DocImageDetailActivity.class);
            i.putExtra("image", list);
            context.startActivity(i);
            return;
        }

        // getUriForFile needs a provider registered under this authority whose paths cover the
        // file, or it throws.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".contentprovider", createdFile);
        // FileProvider derives the MIME type from the file's extension.
        String mimeType = context.getContentResolver().getType(fileUri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this type, so the user gets a message and the tap does not
            // crash.
            Toast.makeText(context, context.getString(R.string.no_handler_file_type), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens a service document from its URL. Backslashes become slashes first, so the extension
     * and title are read after the last "." and "/"; for example "docs\a\pic.png" gives extension
     * "png" and title "pic.png".
     */
    private void openFile(Context context, String url) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        url = url.replaceAll("\\\\", "/");
        int index = url.lastIndexOf(".");
        String fileExt = url.substring(index + 1);
        int start = url.lastIndexOf("/");
        String fileName = url.substring(start + 1);

        if ("jpeg".equals(fileExt) || "png".equals(fileExt) || "jpg".equals(fileExt)) {
            Intent intent = new Intent(context, AttachmentActivity.class);
            // NEW_TASK is required because callers may pass a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", fileName);
            context.startActivity(intent);
            return;
        } else {
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // An extension MimeTypeMap does not know gives a null type, leaving the viewer to work
            // from the URI.
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt);
            newIntent.setDataAndType(Uri.parse(url), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.no_handler_file_type), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Decodes base64 content into a file under the app's own cache folder, which the FileProvider
     * shares, and overwrites any existing file with the same name. On any failure the error is
     * only logged and null is returned.
     */
    public File createFile(Context context, String urlString, String fileName) {
        File file = null;
        try {
            // Files go into a subfolder named by Utils.getAttachmentFileName under the cache
            // directory; mkdirs just returns false when the folder already exists.
            File folder = new File(context.getCacheDir(), Utils.getAttachmentFileName(context));
            folder.mkdirs();
            file = new File(folder, fileName);
            // Malformed base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into a null result.
            byte[] decodedString = Base64.decode(urlString, Base64.DEFAULT);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening the stream truncates any earlier content, and try-with-resources closes it
            // even if the write fails.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(decodedString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Row for picked files and service documents; its tap handler picks how to open by origin and
     * by whether inline document data is present.
     */
    public class FileItemHolder extends RecyclerView.ViewHolder {
        public View mLay;
        Context context;
        TextView fileTv;
        ImageView deleteFileIv;
        DocChooseActivity docChooseActivity;
        LinearLayout fileLayout;
        TextView fileDate;
        ImageView fileIv;

        public FileItemHolder(@NonNull View itemView, DocChooseActivity docChooseActivity) {
            super(itemView);
            mLay = itemView;
            // The view's own context is used for opening rather than the adapter's application
            // context.
            this.context = itemView.getContext();
            this.docChooseActivity = docChooseActivity;
            fileTv = itemView.findViewById(R.id.fileDescription);
            deleteFileIv = itemView.findViewById(R.id.deleteFileIv);
            fileLayout = itemView.findViewById(R.id.fileLayout);
            fileDate = itemView.findViewById(R.id.fileDate);
            fileIv = itemView.findViewById(R.id.fileImage);
            deleteFileIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    docChooseActivity.deleteItemDialog(getAdapterPosition()-serviceListSize);
                }
            });
            fileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DocChooseModel docChooseModel = documentList.get(getAdapterPosition());
                    if (docChooseModel.isDocFromService()) {
                        if (!TextUtils.isEmpty(docChooseModel.getDocumentData())) {
                            // The cache file name is the last "/" segment of the URL; for example
                            // "files/report.pdf" gives "report.pdf", whose extension then picks
                            // the open path.
                            String[] urlSegments = docChooseModel.getUrl().split("/");
                            String fileName = urlSegments[urlSegments.length - 1];
                            File createdFile = createFile(context, docChooseModel.getDocumentData(), fileName);
                            // createFile returns null on any failure, and then the tap does
                            // nothing.
                            if (fileName != null && createdFile != null) {
                                openDocumentData(context, createdFile, fileName);
                            }
                        } else {
                            // Without inline data, the document is opened from its URL, with the
                            // no-handler message if nothing can open it.
                            openFile(context, docChooseModel.getUrl());
                        }
                    } else {
                        // Local files go through the same provider authority as openDocumentData,
                        // so the file must lie under a path the provider exposes.
                        Uri fileUri = FileProvider.getUriForFile(view.getContext(), view.getContext().getPackageName() + ".contentprovider", docChooseModel.getFile());
                        String mimeType = view.getContext().getContentResolver().getType(fileUri);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(fileUri, mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.no_handler_file_type), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

        }

    }

    /**
     * Shows the change date as a short local date from formatStringDate, followed by a short local
     * time when the full value parses with seconds.
     */
    private void setFileDate(FileItemHolder fileItemHolder, DocChooseModel docChooseModel) {
        // "HH" is the 24-hour field, so hour 12 is noon. The parsed value only supplies the time
        // of day that is added after the date.
        SimpleDateFormat changeDateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        Date changeDate = null;
        try {
            changeDate = changeDateFormat.parse(docChooseModel.getChangeDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If parsing failed, changeDate stays null and only the date text is shown.
        if (changeDate != null) {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            String time = timeFormat.format(changeDate);
            fileItemHolder.fileDate.setText(formatStringDate(docChooseModel.getChangeDate()) + " " + time);
        } else {
            fileItemHolder.fileDate.setText(formatStringDate(docChooseModel.getChangeDate()));
        }

    }

    /**
     * Turns a server timestamp into a short local date and drops the time of day; null or empty
     * input gives "", and text that doesn't parse is returned unchanged.
     */
    public static String formatStringDate(String serverDate) {
        if (TextUtils.isEmpty(serverDate)) {
            return "";
        }
        Date date;
        String strDate = serverDate;
        // Lowercase "hh" is the 12-hour field; parse reads from the start of the text and need not
        // consume all of it, so trailing seconds are ignored.
        SimpleDateFormat serverformat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        try {
            date = serverformat.parse(serverDate);
        } catch (ParseException e) {
            return serverDate;
        }
        strDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        return strDate;
    }


    /**
     * Opens a URL the same way as openFile, but reports a missing handler with the
     * file_not_available message; photo rows call it for service entries without inline data.
     */
    public void openFileAdapter(Context context, String url) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        url = url.replaceAll("\\\\", "/");
        int index = url.lastIndexOf(".");
        String fileExt = url.substring(index + 1);
        int start = url.lastIndexOf("/");
        String fileName = url.substring(start + 1);

        if ("jpeg".equals(fileExt) || "png".equals(fileExt) || "jpg".equals(fileExt)) {
            Intent intent = new Intent(context, AttachmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("URL", url);
            intent.putExtra("TITLE", fileName);
            context.startActivity(intent);
            return;
        } else {
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExt);
            newIntent.setDataAndType(Uri.parse(url), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.file_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }
}
