/*
 * The tree runs from firstCategories to each category's secondCategoryList, then to each
 * speciality's hospitalList. MySection wraps a HospitalListBean as an item row and keeps a header
 * string with a hospital count. Every list has only a getter, so an absent list stays null, and
 * code walking the tree meets a null at that level.
 */
package com.caldanor.nmg.bean;

import java.util.List;

/**
 * The key specialities (bundled asset "keyspeciality"): categories, their specialities, and the hospitals of each.
 */
public class KeySpecialityBean {
    private List<FirstCategoriesBean> firstCategories;

    public List<FirstCategoriesBean> getFirstCategories() {
        return firstCategories;
    }

    public static class FirstCategoriesBean {
        private String name;
        private List<SecondCategoryListBean> secondCategoryList;

        public String getName() {
            return name;
        }

        public List<SecondCategoryListBean> getSecondCategoryList() {
            return secondCategoryList;
        }

        public static class SecondCategoryListBean {
            private String name;
            private List<HospitalListBean> hospitalList;

            public String getName() {
                return name;
            }

            public List<HospitalListBean> getHospitalList() {
                return hospitalList;
            }

            /**
             * Shares its simple name with HospitalDetailBean.HospitalListBean but is a separate
             * type: it has telephone instead of tel and has no content or image.
             */
            public static class HospitalListBean {
                private String name;
                private String address;
                private String telephone;

                public String getName() {
                    return name;
                }

                public String getAddress() {
                    return address;
                }

                public String getTelephone() {
                    return telephone;
                }
            }
        }
    }
}
