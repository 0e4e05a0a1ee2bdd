/*
 * Extends the SDK FilterWord but keeps its state in a wrapped FilterWord: every overridden getter
 * and setter reads or writes the wrapped instance, so changes made through a CsjFilterWord show up
 * on the wrapped word.
 */
package com.proxy.advert.csjads.information;

import com.bytedance.sdk.openadsdk.FilterWord;

import java.util.ArrayList;
import java.util.List;

public class CsjFilterWord extends FilterWord{

    private FilterWord filterWord;

    public CsjFilterWord(FilterWord filterWord){
        this.filterWord = filterWord;
    }
    @Override
    public String getId(){
        return filterWord.getId();
    }

    @Override
    public void setId(String id){
        filterWord.setId(id);
    }

    @Override
    public String getName(){
        return filterWord.getName();
    }

    @Override
    public void setName(String name){
        filterWord.setName(name);
    }

    @Override
    public boolean getIsSelected(){
        return filterWord.getIsSelected();
    }

    @Override
    public void setIsSelected(boolean isSelected){
        // Selection state lives on the wrapped word, so marking a word selected here is visible to
        // any code holding that FilterWord.
        filterWord.setIsSelected(isSelected);
    }

    @Deprecated
    @Override
    public List<FilterWord> getOptions(){
        return filterWord.getOptions();
    }

    public List<CsjFilterWord> getNewOptions(){
        // Wraps each option one level deep, e.g. a word with two options returns two
        // CsjFilterWords; an option's own options are wrapped only when getNewOptions is called on
        // that option.
        List<FilterWord> options = getOptions();
        List<CsjFilterWord> lists = new ArrayList<>();
        for(FilterWord filterWordTemp:options){
            lists.add(new CsjFilterWord(filterWordTemp));
        }
        return lists;
    }

    @Deprecated
    @Override
    public void addOption(FilterWord option){
        filterWord.addOption(option);
    }

    public void addNewOption(CsjFilterWord option){

    }




    @Override
    public boolean hasSecondOptions(){
        return filterWord.hasSecondOptions();
    }

    @Override
    public boolean isValid(){
        return filterWord.isValid();
    }
}
