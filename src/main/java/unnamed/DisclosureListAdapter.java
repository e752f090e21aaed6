/*
 * Turns two data lists into one flat RecyclerView list, built once in the constructor: a
 * disclosures header with one row per DisclosureData, then an SDKs header with one row per
 * SdkData. getItemViewType maps each entry's class to a view type, onCreateViewHolder inflates the
 * layout for that type, and onBindViewHolder fills the holder and styles it. Styling reads
 * CmpGlobals.settings for colours and the ViewModelFactory fonts on every bind, so a change to
 * either shows on rows bound afterwards.
 */
package unnamed;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.cmp.R;

import java.util.ArrayList;
import java.util.Objects;

public final class DisclosureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed HeaderItem, Disclosure2 and Sdk2 entries in display order; an index here is the
     * adapter position.
     */
    public final ArrayList items;

    public DisclosureListAdapter(@NonNull ArrayList disclosures, @NonNull ArrayList sdks) {

        ArrayList items = new ArrayList();

        // A header is added only when its section has entries, so two empty inputs give an empty
        // list and getItemCount returns 0. For example, 2 disclosures and 1 SDK give 5 entries:
        // header, two rows, header, one row.
        if(!disclosures.isEmpty()) {
            items.add(new HeaderItem(R.string.disclosures));

            for(Object disclosure : disclosures) {
                // Each element is cast, so a list holding anything other than DisclosureData
                // throws ClassCastException here.
                items.add(new Disclosure2((DisclosureData) disclosure));
            }
        }

        if(!sdks.isEmpty()) {
            items.add(new HeaderItem(R.string.sdks));

            for(Object sdk : sdks) {
                items.add(new Sdk2((SdkData) sdk));
            }
        }

        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 0 for a header, 1 for a disclosure and 2 for an SDK; onCreateViewHolder
        // depends on these numbers.
        ListEntry item = (ListEntry) items.get(position);

        if(item instanceof HeaderItem) {
            return 0;
        }

        if(item instanceof Disclosure2) {
            return 1;
        }

        if(item instanceof Sdk2) {
            return 2;
        }

        // Reached only for an entry of none of the three classes, which the constructor never
        // adds; 0 is returned after the call.
        com.google.firebase.sessions.l.n();
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Type 0 gets the section header layout and 2 the SDK layout; every other type, 1
        // included, falls through to the disclosure layout.
        if(viewType == 0) {

            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_disclosure_section_header, parent, false);
            return new DisclosureSectionViewHolder((View) Objects.requireNonNull(itemView));
        }

        if(viewType == 2) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sdk, parent, false);
            return new SdkHolder((View) Objects.requireNonNull(itemView));
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_disclosure, parent, false);
        return new DisclosureHolder((View) Objects.requireNonNull(itemView));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Scratch locals shared by all three branches for nullable colour and font values.
        Number num;
        float fontSize_object;

        ListEntry item = (ListEntry) items.get(position);

        // The casts below hold because the holder was created for the view type derived from this
        // same entry class; each branch returns, so only one runs.
        if(item instanceof HeaderItem) {

            DisclosureSectionViewHolder headerHolder = (DisclosureSectionViewHolder) holder;
            TextView headerText = headerHolder.headerText;
            HeaderItem info = (HeaderItem) item;

            headerText.setText(info.titleRes);

            // Every colour is optional: a null settings object or a null field leaves that view's
            // colour as the layout set it.
            ColorConfig settings = CmpGlobals.settings;

            if(settings != null) {

                num = settings.headerTextColor;

                if(num != null) {
                    headerText.setTextColor(num.intValue());
                }

                num = settings.backgroundColor;

                if(num != null) {
                    int backgroundColor = num.intValue();
                    // In headers the background colour goes to the divider, not to the row.
                    headerHolder.divider.setBackgroundColor(backgroundColor);
                }
            }

            // Typeface and size are checked separately, so a font with a size but no typeface
            // still resizes the header text, and the reverse.
            FontSettings fontSettings = ViewModelFactory.titleFont;
            TextView[] labels = new TextView[1];
            labels[0] = headerText;

            if(fontSettings != null) {
                Typeface fontTypeface = fontSettings.fontTypeface;

                if(fontTypeface != null) {
                    TextView label = labels[0];

                    if(label != null) {
                        label.setTypeface(fontTypeface);
                    }
                }
            }

            if(fontSettings != null) {

                num = fontSettings.fontSize;

                if(num != null) {
                    fontSize_object = num.floatValue();
                    TextView label = labels[0];

                    if(label != null) {
                        // Size is in scale-independent pixels, so the user's font scale still
                        // applies.
                        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize_object);
                    }
                }
            }

            return;
        }

        if(item instanceof Disclosure2) {

            // Each local takes the holder field on its right, and local and field names differ, so
            // trace a call below back through these lines before changing which view it touches.
            DisclosureHolder disclosureHolder = (DisclosureHolder) holder;
            TextView titleLabel = disclosureHolder.titleView;
            TextView titleText = disclosureHolder.titleLabel;
            TextView descriptionLabel = disclosureHolder.descriptionView;
            TextView descText = disclosureHolder.descriptionLabel;
            TextView purposeLabel = disclosureHolder.purposeView;
            TextView purposeText = disclosureHolder.purposeLabel;
            TextView retentionLabel = disclosureHolder.retentionView;
            TextView retentionText = disclosureHolder.retentionLabel;
            TextView expiryLabel = disclosureHolder.expiryView;
            TextView expireText = disclosureHolder.expiryLabel;
            TextView domainLabel = disclosureHolder.domainView;
            TextView domainText = disclosureHolder.domainLabel;
            TextView providerLabel = disclosureHolder.providerView;
            TextView providerText = disclosureHolder.providerLabel;
            TextView policyLabel = disclosureHolder.policyView;
            TextView policyText = disclosureHolder.policyLabel;
            TextView optOutLabel = disclosureHolder.optOutView;
            DisclosureData info = ((Disclosure2) item).info;
            Boolean disclosureData_optOut = info.optOut;
            String domain = info.domain;
            String provider = info.provider;
            String policy = info.policy;
            String expire = info.expiry;

            // These four texts are always set; the next four strings are optional.
            expireText.setText(info.title);
            providerLabel.setText(info.description);
            domainText.setText(info.purpose);
            domainLabel.setText(info.retention);
            // Each optional string drives two views, shown only when the string is non-empty, and
            // the text is set only then, so a hidden view keeps whatever text it had. domain,
            // expiry, policy and provider must be non-null, since length() is called on each.
            ViewUtils.setVisible(optOutLabel, domain.length() != 0);
            ViewUtils.setVisible(purposeLabel, domain.length() != 0);
            // Mapping an empty string to null lets the check below skip setText.
            domain = domain.length() > 0 ? domain : null;

            if(domain != null) {
                purposeLabel.setText(domain);
            }

            ViewUtils.setVisible(policyText, expire.length() != 0);
            ViewUtils.setVisible(purposeText, expire.length() != 0);
            expire = expire.length() > 0 ? expire : null;

            if(expire != null) {
                purposeText.setText(expire);
            }

            ViewUtils.setVisible(policyLabel, policy.length() != 0);
            ViewUtils.setVisible(retentionLabel, policy.length() != 0);
            policy = policy.length() > 0 ? policy : null;

            if(policy != null) {
                retentionLabel.setText(policy);
            }

            ViewUtils.setVisible(providerText, provider.length() != 0);
            ViewUtils.setVisible(retentionText, provider.length() != 0);
            provider = provider.length() > 0 ? provider : null;

            if(provider != null) {
                retentionText.setText(provider);
            }

            // The opt-out line appears whenever optOut is set, for true and false alike; only null
            // hides it.
            ViewUtils.setVisible(expiryLabel, disclosureData_optOut != null);

            if(disclosureData_optOut != null) {
                // subtitle_format is filled with two arguments: the opt_out label and the yes or
                // no string for the flag's value.
                String optOutString = disclosureHolder.itemView.getContext().getString(R.string.subtitle_format, new Object[]{disclosureHolder.itemView.getContext().getString(R.string.opt_out), disclosureHolder.itemView.getContext().getString(disclosureData_optOut.booleanValue() ? R.string.yes : R.string.no)});

                expiryLabel.setText(optOutString);
            }

            // One text colour goes to all seventeen text views, headings and values alike; the
            // background colour goes to the row container.
            ColorConfig settings = CmpGlobals.settings;

            if(settings != null) {

                num = settings.textColor;

                if(num != null) {
                    int colorAndroidColor = num.intValue();

                    expireText.setTextColor(colorAndroidColor);
                    descText.setTextColor(colorAndroidColor);
                    providerLabel.setTextColor(colorAndroidColor);
                    descriptionLabel.setTextColor(colorAndroidColor);
                    domainText.setTextColor(colorAndroidColor);
                    titleText.setTextColor(colorAndroidColor);
                    domainLabel.setTextColor(colorAndroidColor);
                    titleLabel.setTextColor(colorAndroidColor);
                    purposeLabel.setTextColor(colorAndroidColor);
                    optOutLabel.setTextColor(colorAndroidColor);
                    purposeText.setTextColor(colorAndroidColor);
                    policyText.setTextColor(colorAndroidColor);
                    retentionLabel.setTextColor(colorAndroidColor);
                    policyLabel.setTextColor(colorAndroidColor);
                    retentionText.setTextColor(colorAndroidColor);
                    providerText.setTextColor(colorAndroidColor);
                    expiryLabel.setTextColor(colorAndroidColor);
                }

                num = settings.backgroundColor;

                if(num != null) {
                    int backgroundAndroidColor = num.intValue();

                    disclosureHolder.container.setBackgroundColor(backgroundAndroidColor);
                }
            }

            FontSettings body = ViewModelFactory.bodyFont;

            // These thirteen views get the body font and the four below get the title font, so
            // each of the seventeen text views gets exactly one font.
            ViewUtils.applyFont(body, new TextView[]{expireText, descText, providerLabel, descriptionLabel, domainText, titleText, domainLabel, titleLabel, purposeLabel, purposeText, retentionLabel, retentionText, expiryLabel});

            ViewUtils.applyFont(ViewModelFactory.titleFont, optOutLabel);
            ViewUtils.applyFont(ViewModelFactory.titleFont, policyText);
            ViewUtils.applyFont(ViewModelFactory.titleFont, policyLabel);
            ViewUtils.applyFont(ViewModelFactory.titleFont, providerText);

            return;
        }

        if(item instanceof Sdk2) {

            SdkHolder sdkHolder = (SdkHolder) holder;
            TextView sdkNameHeader = sdkHolder.nameHeader;
            TextView descriptionHeader = sdkHolder.descriptionHeader;
            TextView sdkName = sdkHolder.nameText;
            TextView descText2 = sdkHolder.descriptionText;
            Sdk2 sdkItem = (Sdk2) item;
            SdkData sdkData = sdkItem.info;
            // description must be non-null, since length() is called on it.
            String description = sdkData.description;

            sdkName.setText(sdkData.name);
            descText2.setText(description);

            // Heading and text are hidden or shown together; the explicit VISIBLE branch matters
            // because a recycled holder may arrive with both hidden from an earlier SDK with an
            // empty description.
            if(description.length() == 0) {
                View[] viewsArray = new View[]{descriptionHeader, descText2};

                for(View view : viewsArray) {
                    view.setVisibility(View.GONE);
                }
            }
            else {
                View[] viewsArray2 = new View[]{descriptionHeader, descText2};

                for(View view : viewsArray2) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            ColorConfig settings = CmpGlobals.settings;

            if(settings != null) {

                num = settings.textColor;

                if(num != null) {
                    int colorAndroidColor = num.intValue();

                    sdkNameHeader.setTextColor(colorAndroidColor);
                    descriptionHeader.setTextColor(colorAndroidColor);
                    sdkName.setTextColor(colorAndroidColor);
                    descText2.setTextColor(colorAndroidColor);

                }

                num = settings.backgroundColor;

                if(num != null) {

                    int backgroundAndroidColor = num.intValue();

                    sdkHolder.container.setBackgroundColor(backgroundAndroidColor);
                }
            }

            // All four SDK views use the body font, with typeface and SP size applied
            // independently as in the header branch.
            FontSettings title22 = ViewModelFactory.bodyFont;
            TextView[] labels = new TextView[4];

            (labels)[0] = sdkNameHeader;
            (labels)[1] = descriptionHeader;
            (labels)[2] = sdkName;
            labels[3] = descText2;

            if(title22 != null) {
                Typeface fontTypeface = title22.fontTypeface;

                if(fontTypeface != null) {
                    for(TextView label : labels) {
                        if(label != null) {
                            label.setTypeface(fontTypeface);
                        }
                    }
                }
            }

            if(title22 != null) {

                num = title22.fontSize;

                if(num != null) {
                    fontSize_object = num.floatValue();

                    for(TextView label : labels) {
                        if(label != null) {
                            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize_object);
                        }
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // This class never changes the list after the constructor, so the count stays fixed.
        return items.size();
    }


}
