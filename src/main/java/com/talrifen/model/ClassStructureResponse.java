/*
 * Service response that carries one level of a class structure tree as ClassItem nodes, together
 * with a parent id and an attribute list. Each ClassItem can load its own children lazily.
 * fetchChildren builds a ClassStructureRequest on a background thread, calls
 * WSHelper.classStructures, stores the returned items in that node's childs list when the response
 * code is 2000, and then posts the caller's Runnable to a Handler. The childs list is written by
 * the worker thread and read by whatever the Runnable runs, and the posted callback marks when a
 * fetch has ended.
 */
package com.talrifen.model;

import android.os.AsyncTask;
import android.os.Handler;

import com.talrifen.util.WSHelper;

import java.util.ArrayList;
import java.util.List;

public class ClassStructureResponse extends ServiceBase {

    private String parentClassstructureId;
    private ArrayList<CreateAttributesResponse.Attribute> attributeList;
    private List<ClassItem> classItemList;

    public ArrayList<CreateAttributesResponse.Attribute> getAttributeList() {
        return attributeList;
    }

    public ClassStructureResponse setAttributeList(ArrayList<CreateAttributesResponse.Attribute> attributeList) {
        this.attributeList = attributeList;
        return this;
    }

    public String getParentClassstructureId() {
        return parentClassstructureId;
    }

    public void setParentClassstructureId(String parentClassstructureId) {
        this.parentClassstructureId = parentClassstructureId;
    }

    public List<ClassItem> getClassItemList() {
        return classItemList;
    }

    public void setClassItemList(List<ClassItem> classItemList) {
        this.classItemList = classItemList;
    }

    /**
     * One node of the tree. childs is null until it is set or filled by fetchChildren, and
     * compareTo sorts nodes by title.
     */
    public static class ClassItem implements Comparable<ClassItem> {
        private String classstructureid;
        private String title;
        private String description;
        private Boolean haschildren;
        private List<ClassItem> childs;

        public String getClassstructureid() {
            return classstructureid;
        }

        public void setClassstructureid(String classstructureid) {
            this.classstructureid = classstructureid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Boolean isHaschildren() {
            return haschildren;
        }

        public void setHaschildren(Boolean haschildren) {
            this.haschildren = haschildren;
        }

        public List<ClassItem> getChilds() {
            return childs;
        }

        public void setChilds(List<ClassItem> childs) {
            this.childs = childs;
        }

        /**
         * Precondition: haschildren must be non-null, because the == true test unboxes it and null
         * throws NullPointerException. When it is false nothing runs and the Runnable is never
         * posted, so callers must not wait on it in that case.
         */
        public void fetchChildren(final String app, final Handler handler,
                                  final CreateAttributesResponse.Attribute attribute,
                                  final Runnable runnable) {
            if (haschildren == true) {
                // The request runs on AsyncTask's shared thread pool rather than the serial
                // executor, so several nodes can fetch at once.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            ClassStructureRequest request = new ClassStructureRequest();
                            ArrayList<CreateAttributesResponse.Attribute> attributes = new ArrayList<CreateAttributesResponse.Attribute>();
                            // For a CLASSSTRUCTUREID attribute, the request carries a
                            // field-by-field copy whose value is the attribute's classstructureid,
                            // so the caller's attribute and its value stay untouched. The filter
                            // and lookup lists are new ArrayLists but share their elements with
                            // the original.
                            if ("CLASSSTRUCTUREID".equals(attribute.getAttributeName())) {
                                CreateAttributesResponse.Attribute attributeCopy = new CreateAttributesResponse.Attribute();
                                attributeCopy.setApp(attribute.getApp());
                                attributeCopy.setAttributeId(attribute.getAttributeId());
                                attributeCopy.setAttributeLabel(attribute.getAttributeLabel());
                                attributeCopy.setAttributeName(attribute.getAttributeName());
                                // getClassstructureid returns a String, so this call resolves to
                                // String.valueOf(Object), which yields the text "null" when no id
                                // is set.
                                attributeCopy.setAttributeValue(String.valueOf(attribute.getClassstructureid()));
                                attributeCopy.setDataType(attribute.getDataType());
                                attributeCopy.setDateRestrict(attribute.getDateRestrict());
                                if (attribute.getFilterFields() != null)
                                    attributeCopy.setFilterFields(new ArrayList<CreateAttributesResponse.Attribute.FilterField>(attribute.getFilterFields()));
                                attributeCopy.setHasAffect(attribute.getHasAffect());
                                attributeCopy.setIsActive(attribute.getIsActive());
                                attributeCopy.setIsBarkod(attribute.getIsBarkod());
                                attributeCopy.setIsHidden(attribute.getIsHidden());
                                attributeCopy.setIsReadonly(attribute.getIsReadonly());
                                attributeCopy.setIsRequired(attribute.getIsRequired());
                                attributeCopy.setLastModifiedDate(attribute.getLastModifiedDate());
                                attributeCopy.setLookupDomainId(attribute.getLookupDomainId());
                                if (attribute.getLookupFields() != null)
                                    attributeCopy.setLookupFields(new ArrayList<CreateAttributesResponse.Attribute.LookUpField>(attribute.getLookupFields()));
                                attributeCopy.setLookupType(attribute.getLookupType());
                                attributeCopy.setMainTbName(attribute.getMainTbName());
                                attributeCopy.setMaxInputSize(attribute.getMaxInputSize());
                                attributeCopy.setMinSearchCharCount(attribute.getMinSearchCharCount());
                                attributeCopy.setScale(attribute.getScale());
                                attributeCopy.setSearchOrList(attribute.getSearchOrList());
                                attributeCopy.setSequence(attribute.getSequence());
                                attributeCopy.setUpdated(attribute.getUpdated());
                                attributeCopy.setSpec(attribute.getSpec());
                                attributeCopy.setClassstructureid(attribute.getClassstructureid());
                                attributes.add(attributeCopy);
                            } else {
                                // Any other attribute is sent as the same object the caller passed
                                // in.
                                attributes.add(attribute);
                            }
                            request.setApp(app);
                            request.setAttributeList(attributes);
                            // This node's own id becomes the parent id, so the request asks for
                            // this node's children.
                            request.setParentClassstructureId(classstructureid);
                            request.setSessionId(User.getInstance().getSessionId());
                            ClassStructureResponse response = WSHelper.getInstance().classStructures(request);
                            // childs is replaced only on a non-null response with code 2000. Any
                            // other outcome leaves it as it was: null, or a list from an earlier
                            // fetch.
                            if (response != null && "2000".equals(response.getResponseCode())) {
                                childs = response.getClassItemList();
                            }

                        } catch (WSHelper.AuthException e) {
                            // An AuthException is only printed; the task still finishes and the
                            // Runnable is still posted.
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread. The Runnable is posted with zero
                        // delay whether or not childs changed, so it must read childs itself to
                        // see the result.
                        handler.postDelayed(runnable, 0);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public int compareTo(ClassItem another) {
            // Titles are compared with String.compareTo, which is case-sensitive and orders by
            // character code; both titles must be non-null.
            return title.compareTo(another.title);
        }
    }
}
